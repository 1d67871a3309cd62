/*
 * Reuses BaseCommentFragement unchanged except that it sets rateType to 1 before the inherited
 * onCreateView runs.
 */
package com.valledex.consumerapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MyMerchantCommentsFragment extends BaseCommentFragement {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        rateType = 1;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
