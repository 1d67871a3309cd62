/*
 * Lets a logged-in user change the password. The confirm click checks both entries locally, then
 * posts the user id with MD5 digests of the old and new passwords. On success, the digest stored
 * in Const.user is replaced with one computed from the new-password field as it reads at that
 * moment, the user is saved, and the screen closes.
 */
package com.valledex.consumerapp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valledex.consumerapp.R;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import org.json.JSONException;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

	private EditText mOldPwd,mNewPwd;
	private Button mConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_modify_pwd);
		setTitle("修改密码");

		mOldPwd = (EditText)findViewById(R.id.et_oldPwd);
		mNewPwd = (EditText)findViewById(R.id.et_newPwd);
		mConfirm = (Button)findViewById(R.id.btn_confirm);
		mConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == mConfirm){
			// With no logged-in user, the click is ignored and no message is shown.
			if(Const.userData == null) return;
			String po = mOldPwd.getText().toString();
			String pn = mNewPwd.getText().toString();
			if(!Utils.isPassword(po)){
				showToast("请输入有效的原密码，6-30位数字字母");
				return;
			}
			if(!Utils.isPassword(pn)){
				showToast("请输入有效的新密码，6-30位数字字母");
				return;
			}
			// An unchanged password is refused before any request is made, and only the
			// new-password field is cleared.
			if(po.equals(pn)){
				showToast("您输入的新密码与原密码相同，请重新输入");
				mNewPwd.setText("");
				return;
			}
			doPostRequest(PckData.changePwd(Const.userData.detail.userId, Utils.getMD5Str(po), Utils.getMD5Str(pn)),NetEvent.ChangePwd);
		}
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult)throws JSONException {
		super.onRequestSuccess(requestResult);
		Const.user.passwordMd5 = Utils.getMD5Str(mNewPwd.getText().toString());
		Const.user.save();
		showToast("密码已修改");
		finish();
	}
}
