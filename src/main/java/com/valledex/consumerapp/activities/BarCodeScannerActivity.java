/*
 * Declares an activity that adds nothing to BaseActivity.
 */
package com.valledex.consumerapp.activities;

import com.rennorio.base.BaseActivity;

public class BarCodeScannerActivity extends BaseActivity {
}
