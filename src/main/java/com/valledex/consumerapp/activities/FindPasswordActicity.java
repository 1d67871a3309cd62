/*
 * Resets a forgotten password by phone in two server round trips. The verify button checks the
 * number and posts a code request; the confirm button checks number, SMS code and password, then
 * posts the reset with the password's MD5 string. Both go through the base activity's
 * doPostRequest, and the replies come back to onRequestSuccess keyed by NetEvent. A code reply
 * disables the verify button and starts a countdown thread that updates the button through a
 * Handler; a reset reply closes the screen.
 */
package com.valledex.consumerapp.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valledex.consumerapp.R;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import org.json.JSONException;

public class FindPasswordActicity extends BaseActivity implements View.OnClickListener {

	private EditText mPhoneNum;
	private EditText mPassword;
	private EditText mVertify;
	private Button mBtnVertify;
	private Button mBtnConfirm;
	/** The 180 s countdown, stopped when this screen is destroyed */
	private Thread countdown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_find_password);

		setTitle("重置密码");

		mPhoneNum = (EditText) findViewById(R.id.et_phoneNum);
		mPassword = (EditText) findViewById(R.id.et_newPwd);
		mVertify = (EditText) findViewById(R.id.et_vertify);

		mBtnVertify = (Button) findViewById(R.id.btn_vertify);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);

		mBtnVertify.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		if (countdown != null) {
			countdown.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnConfirm) {
			resetPassword();
		} else if (v == mBtnVertify) {
			getVertifyCode();
		}
	}

	/**
	 * Only the number format is checked here; an invalid number shows a toast and sends nothing.
	 */
	private void getVertifyCode() {
		String phoneNum = mPhoneNum.getText().toString();
		if (!Utils.isPhoneNum(phoneNum)) {
			showToast("请输入有效的注册手机号");
		} else {
			doPostRequest(PckData.getVerCode(phoneNum, 1), NetEvent.GetVerCode);
		}
	}

	/**
	 * Checks run as number, code, password, so only the first failing field is reported; the code
	 * is only tested for being empty, and whether it matches is left to the server.
	 */
	private void resetPassword() {
		String phoneNum = mPhoneNum.getText().toString();
		String verCode = mVertify.getText().toString();
		String password = mPassword.getText().toString();
		if (!Utils.isPhoneNum(phoneNum)) {
			showToast("请输入有效的注册手机号");
		} else if (Utils.isStringEmpty(verCode)) {
			showToast("请输入短信验证码");
		} else if (!Utils.isPassword(password)) {
			showToast("请输入有效的密码，6-30位数字字母");
		} else {
			// Only the MD5 string of the password is passed to the request builder.
			doPostRequest(PckData.resetPwd(phoneNum, verCode, Utils.getMD5Str(password)), NetEvent.ResetPwd);
		}
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult) throws JSONException {
		super.onRequestSuccess(requestResult);
		switch (requestResult.event) {
		case ResetPwd:
			showToast("密码已经重设,请使用新密码重新登录");
			finish();
			break;
		case GetVerCode:
			showToast("验证码已下发到您输入的手机号码，请查收，若长时间未收到，请3分钟后重试");
			// Disabled before the thread starts so a second tap cannot ask for another code
			// mid-count; only the thread's last post enables it again.
			mBtnVertify.setEnabled(false);
			// Bound to the looper of the thread running onRequestSuccess, so the button updates
			// posted below run on that thread rather than on the countdown thread.
			final Handler handler = new Handler();
			// Counts down 180 seconds on the button before it can be pressed again
			countdown = new Thread() {
				@Override
				public void run() {
					for (int i = 180; i > 0; i--) {
						// A final copy is needed for the Runnable to capture; the label reads 180,
						// 179, and so on down to 1, one step per second.
						final int index = i;
						handler.post(new Runnable() {
							@Override
							public void run() {
								mBtnVertify.setText(index + "  秒后重试");
							}
						});
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							return; // the screen is gone
						}
					}
					// Reached only after all 180 steps; the label goes back to the string
					// resource.
					handler.post(new Runnable() {
						@Override
						public void run() {
							mBtnVertify.setEnabled(true);
							mBtnVertify.setText(R.string.vertify);
						}
					});
				}
			};
			countdown.start();
			break;

		default:
			break;
		}
	}

}
