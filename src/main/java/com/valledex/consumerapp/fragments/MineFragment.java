/*
 * Shows the account page: a navigation bar whose title and right button depend on whether the
 * shared static Const.userData is set, plus four entries that open the orders, comments, favorites
 * and password screens. Logging out clears Const.userData here. A broadcast with action
 * fsd.action.login_success refreshes the bar after a login made elsewhere. The receiver is
 * registered when the view is created and unregistered when it is destroyed, so the two calls must
 * stay paired.
 */
package com.valledex.consumerapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.consumerapp.activities.LoginActivity;
import com.valledex.consumerapp.activities.ModifyPasswordActivity;
import com.valledex.consumerapp.activities.MyCommentsActivity;
import com.valledex.consumerapp.activities.MyFavoritesActivity;
import com.valledex.consumerapp.activities.MyOrdersActivity;
import com.rennorio.Const;
import com.rennorio.base.BaseFragment;
import com.rennorio.base.NavigationBar;

public class MineFragment extends BaseFragment implements View.OnClickListener, NavigationBar.NavigationListener {

    private TextView mMyOrders;
    private TextView mMyComments;
    private TextView mMyFavorites;
    private TextView mModifyPwd;

    @Override
    public View setContenView(LayoutInflater inflater) {
        showNavigationBar(true);

        navigationBar.setLeftBtnText(null);
        // The bar starts in its logged-out state, and the block below overwrites the title and
        // label when a user is already stored, so the bar is correct each time the view is
        // rebuilt.
        navigationBar.setRightBtnText("登录");

        navigationBar.setListener(this);

        navigationBar.setTitle(R.string.m_mine);

        if (Const.userData != null) {
            navigationBar.setTitle(Const.userData.detail.nickName);
            navigationBar.setRightBtnText("注销");
        }

        return inflater.inflate(R.layout.view_mine, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMyOrders = (TextView) view.findViewById(R.id.tv_myOrders);
        mMyComments = (TextView) view.findViewById(R.id.tv_myComments);
        mMyFavorites = (TextView) view.findViewById(R.id.tv_myFavorites);
        mModifyPwd = (TextView) view.findViewById(R.id.tv_modifyPwd);

        mMyOrders.setOnClickListener(this);
        mMyComments.setOnClickListener(this);
        mMyFavorites.setOnClickListener(this);
        mModifyPwd.setOnClickListener(this);

        // The registration lasts only as long as this view; onDestroyView removes it.
        getActivity().registerReceiver(loginReceiver,new IntentFilter("fsd.action.login_success"));
    }

    @Override
    public void onDestroyView() {
        // This must mirror the registration in onViewCreated, because Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        getActivity().unregisterReceiver(loginReceiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Every entry needs a user, so while no user is stored any tap only offers the login
        // screen, whichever view was clicked.
        if (Const.userData == null) {
            showAlert("未登录", "您还没有登录，现在登录？",
                    "登录", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button opens login; cancel or dismissal does
                            // nothing.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                               startActivityQuickly(LoginActivity.class);
                            }
                        }
                    });
        } else {
            // Views are matched by identity against the fields bound in onViewCreated, and a click
            // from any other view falls through with no action.
            if (v == mMyOrders) {
                startActivityQuickly(MyOrdersActivity.class);
            } else if (v == mMyComments) {
                startActivityQuickly(MyCommentsActivity.class);
            } else if (v == mMyFavorites) {
                startActivityQuickly(MyFavoritesActivity.class);
            } else if (v == mModifyPwd) {
                startActivityQuickly(ModifyPasswordActivity.class);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackAction(NavigationBar navigationBar) {

    }

    @Override
    public void onLeftBtnAction(NavigationBar navigationBar) {

    }

    @Override
    public void onRightBtnAction(NavigationBar bar) {
        // The right button acts as login or logout, depending on whether a user is stored.
        if (Const.userData == null) {
            startActivityQuickly(LoginActivity.class);
        } else {

            showAlert("注销", "是否确定要退出登录？", "注销", "取消", new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Clearing the shared static logs the user out for the whole app, and the
                        // bar is reset to the same state setContenView uses when there is no user.
                        Const.userData = null;
                        navigationBar.setRightBtnText("登录");
                        navigationBar.setTitle(R.string.m_mine);
                    }
                }
            });

        }
    }

    /**
     * Runs on the login-success broadcast and copies the stored user's nickname into the title,
     * mirroring the logged-in branch of setContenView.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            navigationBar.setTitle(Const.userData.detail.nickName);
            navigationBar.setRightBtnText("注销");
        }
    };
}
