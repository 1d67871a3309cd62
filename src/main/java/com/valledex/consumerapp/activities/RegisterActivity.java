/*
 * Registers a new account for a phone number handed over by the previous screen. The password is
 * checked first, then the nickname, and only when both pass is a register request posted with the
 * MD5 of the password. On success the screen closes and broadcasts the phone number and the typed
 * password within this app.
 */
package com.valledex.consumerapp.activities;

import android.content.Intent;
import android.os.Bundle;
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	
	private Button mBtnConfirm;// 确定按钮
	private EditText mPassword;// 密码
	private EditText mNickName;// 昵称
	
	private String phoneNum;// 手机号码，上一个界面传递过来
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_register);
		
		// The phone number is used as received and is not checked on this screen.
		phoneNum = getIntent().getStringExtra("fsd.register.phoneNum");
		
		mPassword = (EditText) findViewById(R.id.et_password);
		mNickName = (EditText) findViewById(R.id.et_nick);

		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnConfirm.setOnClickListener(this);
		
		
		setTitle("输入密码和昵称");
		
	}
	
	@Override
	public void onClick(View v) {
		
		String password = mPassword.getText().toString();
		// The hash is computed before validation. Only the hash is sent to the server.
		String pwd = Utils.getMD5Str(password);
		String nickname = mNickName.getText().toString();
		
		
		// 验证数据是否合法
		if (!Utils.isPassword(password)) {// 密码不合法
			showToast("请输入有效的密码,6-30位数字字母");
		} else
		if (!Utils.isNickName(nickname)) {// 昵称不合法
			showToast("请输入有效的昵称");
		} else {
			// 请求注册
			doPostRequest(PckData.register(phoneNum, pwd, nickname), NetEvent.Register);
		}
	}
	
	@Override
	public void onRequestSuccess(RequestResult requestResult) throws JSONException {
		super.onRequestSuccess(requestResult);
		
		// 注册成功
		finish();
		
		// 广播自动登录
		Intent intent = new Intent("fsd.action.register_success");
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		intent.putExtra("fsd.register.phoneNum", phoneNum);
		// The broadcast carries the raw typed text, not the MD5 form sent to the server. This
		// still works after finish() because the activity's views stay readable until it is
		// destroyed.
		intent.putExtra("fsd.register.password", mPassword.getText().toString());// 注册广播未经过MD5加密
		sendBroadcast(intent);
	}
		
}
