/*
 * Hosts login and phone registration on one screen, a ViewFlipper switched by two custom buttons
 * placed in the navigation bar title. Login checks number and password and posts the password's
 * MD5 string; on success it parses the reply into Const.userData, saves or updates the local User
 * row for that name, sets Const.user, broadcasts the unread count and a login action, then closes.
 * Registration posts a verify request and on success opens RegisterActivity with the number. A
 * receiver registered in onCreate and removed in onDestroy brings the user back to login with the
 * new credentials filled in.
 */
package com.valledex.consumerapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.activeandroid.query.Select;
import com.valledex.consumerapp.R;
import com.valledex.sqlite.Login;
import com.valledex.sqlite.User;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.Date;

import org.json.JSONException;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText mPhoneNum;
	private EditText mPassword;
	private Button mLogin;
	private TextView mFindPwd;
	private ViewFlipper flipper;
	private Button hLogin, hRegister;
	private EditText mPhoneNumRegister;
	private Button mRegister;
	private TextView mRegisterTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_login);
		flipper = (ViewFlipper)findViewById(R.id.viewFlipper);

		mPhoneNum = (EditText) findViewById(R.id.et_phoneNum);
		mPassword = (EditText) findViewById(R.id.et_password);

		mPhoneNumRegister = (EditText) findViewById(R.id.et_phoneNum_register);
		mRegisterTip = (TextView) findViewById(R.id.tv_register_tip);
		
		// Prefill the register field with the SIM's own number, without the +86 prefix
		Utils.SIMCardInfo sim = new Utils.SIMCardInfo(this);
		// Only a leading "+86" is stripped; an empty result leaves the field untouched, and other
		// formats go in as they are.
		String num = sim.getNativePhoneNumber();
		System.out.println("===============num:"+num);
		if(!Utils.isStringEmpty(num)){
			if(num.startsWith("+86")){
				num = num.substring(3);
			}
			mPhoneNumRegister.setText(num);
		}

		mLogin = (Button) findViewById(R.id.btn_signIn);
		mFindPwd = (TextView) findViewById(R.id.btn_findPsw);
		mFindPwd.setText(Html.fromHtml("<u>忘记密码?</u>"));
		mRegister = (Button) findViewById(R.id.btn_register);

		mLogin.setOnClickListener(this);
		mFindPwd.setOnClickListener(this);
		mRegister.setOnClickListener(this);
		mRegisterTip.setOnClickListener(this);

		// The selected flag on these two buttons records which flipper page is shown; onClick
		// flips only when the tapped tab is not already selected, so repeated taps never move past
		// a page.
		hLogin = new Button(this);
		hLogin.setText(R.string.login1);
		hLogin.setOnClickListener(this);
		hLogin.setBackgroundResource(R.drawable.btn_nav_login);
		hLogin.setTextColor(Color.WHITE);
		hLogin.setSelected(true);

		hRegister = new Button(this);
		hRegister.setText(R.string.register1);
		hRegister.setOnClickListener(this);
		hRegister.setBackgroundResource(R.drawable.btn_nav_login);
		hRegister.setTextColor(Color.WHITE);

		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		// Width 0 with weight 1 for each button splits the title bar evenly between them.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		layout.addView(hLogin, param);
		layout.addView(hRegister, param);
		navigationBar.setCustomTitleView(layout);

		// Must stay paired with the unregisterReceiver in onDestroy, which throws for a receiver
		// that is not registered.
		registerReceiver(registerReceiver, new IntentFilter("fsd.action.register_success"));

		// Prefills the login number with the last user held in Const.user.
		if (Const.user != null) {
			mPhoneNum.setText(Const.user.userName);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mLogin) {
			doLogin();
		} else if (v == mFindPwd) {
			startActivityQuickly(FindPasswordActicity.class);
		} else if (v == mRegister) {
			doRegisterVerify();
		} else if (v == hLogin) {
			if (!hLogin.isSelected()) {
				hLogin.setSelected(true);
				hRegister.setSelected(false);
				flipper.setInAnimation(this, R.anim.push_right_in);
				flipper.setOutAnimation(this, R.anim.push_right_out);
				flipper.showPrevious();
			}
		} else if (v == hRegister || v == mRegisterTip) {
			if (!hRegister.isSelected()) {
				hLogin.setSelected(false);
				hRegister.setSelected(true);
				flipper.setInAnimation(this, R.anim.push_left_in);
				flipper.setOutAnimation(this, R.anim.push_left_out);
				flipper.showNext();
			}

		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(registerReceiver);
		super.onDestroy();
	}

	private void doLogin() {
		String phoneNum = mPhoneNum.getText().toString();
		String pwd = mPassword.getText().toString();
		// The hash is computed before validation but sent only when both checks pass.
		String pwdMd5 = Utils.getMD5Str(pwd);
		if (!Utils.isPhoneNum(phoneNum)) {
			showToast("请输入正确的手机号");
		} else if (!Utils.isPassword(pwd)) {
			showToast("请输入有效的密码，6-30位数字字母");
		} else {
			doPostRequest(PckData.login(phoneNum, pwdMd5), NetEvent.Login);
		}
	}

	private void doRegisterVerify() {
		String phoneNum = mPhoneNumRegister.getText().toString();
		if (!Utils.isPhoneNum(phoneNum)) {
			showToast("请输入正确的手机号");
		} else {
			doPostRequest(PckData.registerVerify(phoneNum, null), NetEvent.RegisterVerify);
		}
	}

	// After a successful registration, switch to the login page and fill in the new credentials
	private BroadcastReceiver registerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// performClick goes through onClick, so the flipper moves back only if the register
			// tab was selected.
			hLogin.performClick();
			mPhoneNum.setText(intent.getStringExtra("fsd.register.phoneNum"));
			mPassword.setText(intent.getStringExtra("fsd.register.password"));
		}
	};

	@Override
	public void onRequestFailer(RequestResult requestResult) throws JSONException {
		super.onRequestFailer(requestResult);
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult) throws JSONException {
		super.onRequestSuccess(requestResult);
		switch (requestResult.event) {
		case RegisterVerify:
			// Read from the field at reply time, so an edit made while the request was pending
			// changes the number passed on.
			String phoneNum = mPhoneNumRegister.getText().toString();
			Intent i = new Intent(this, RegisterActivity.class);
			i.putExtra("fsd.register.phoneNum", phoneNum);
			startActivity(i);
			break;
		case Login:
			Const.userData = Const.fromJson(requestResult.responseString, Login.class);
			// Number and password are read again from the fields, not taken from the request, and
			// the MD5 is recomputed to store it locally.
			String phoneNum1 = mPhoneNum.getText().toString();
			String pwd = mPassword.getText().toString();
			String pwdMd5 = Utils.getMD5Str(pwd);
			// Looking the row up by user_name keeps one row per number: a repeat login updates it,
			// a first login creates it.
			User user = new Select().from(User.class).where("user_name = ?", phoneNum1).executeSingle();
			if (user == null) {
				user = new User();
				user.userName = phoneNum1;
			}
			user.passwordMd5 = pwdMd5;
			user.lastLoginDate = new Date();
			user.save();
			Const.user = user;
			Intent intent = new Intent("fsd.action.push_message_num_change");
			// The unread count comes from the stored row; a freshly created User carries its
			// field's default.
			intent.putExtra("fsd.push_msg_num", user.unReadMsgNum);
			sendBroadcast(intent);
			sendBroadcast(new Intent("fsd.action.login_success"));
			finish();
			break;
		default:
			break;
		}
	}
}
