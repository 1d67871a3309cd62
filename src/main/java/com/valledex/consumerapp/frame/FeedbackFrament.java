/*
 * Collects user feedback and posts it to the server. The content field drives a live character
 * counter, and a random four-digit code is shown that the user must type back before submitting;
 * an optional phone number is checked for format. A successful post shows a thank-you toast,
 * clears the fields and returns to the main fragment.
 */
package com.valledex.consumerapp.frame;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valledex.consumerapp.FrameActivity;
import com.valledex.consumerapp.R;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseFragment;
import com.rennorio.base.NavigationBar;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import org.json.JSONException;

public class FeedbackFrament extends BaseFragment implements View.OnClickListener,
		TextWatcher, NavigationBar.NavigationListener {
	private EditText mContent;
	private EditText mPhoneNum;
	private EditText mVerifyCode;
	private TextView mTip;
	private TextView mTextVerifyCode;
	private TextView mVersionInfo;
	private Button mSubmit;

	@Override
	public View setContenView(LayoutInflater inflater) {
		showNavigationBar(true);
		navigationBar.setRightBtnText("");
		navigationBar.getRightBtn().setBackgroundResource(
				R.drawable.nav_button_menu);
		navigationBar.setListener(this);
		navigationBar.setTitle(R.string.mi_feedback);
		return inflater.inflate(R.layout.fr_feedback, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mContent = (EditText) view.findViewById(R.id.et_feedContent);
		mContent.addTextChangedListener(this);
		mPhoneNum = (EditText) view.findViewById(R.id.et_phoneNum);

		mVerifyCode = (EditText) view.findViewById(R.id.et_verifyCode);
		mTip = (TextView) view.findViewById(R.id.tv_tip);
		mTextVerifyCode = (TextView) view.findViewById(R.id.tv_verifyCode);
		mVersionInfo = (TextView) view.findViewById(R.id.tv_versionInfo);
		mSubmit = (Button) view.findViewById(R.id.btn_submit);
		mSubmit.setOnClickListener(this);

		// Calls the watcher once by hand so the counter shows the starting length, e.g. "0/200",
		// before any typing.
		afterTextChanged(mContent.getEditableText());
		mTextVerifyCode.setText(getRandomVerifyCode());
		mVersionInfo.setText(Const.DeviceSoftwareVersion() + "  "
				+ Const.VERSION_NAME);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		int indexCount = s.toString().length();
		// The 200 is display text only; nothing in this class caps the length.
		mTip.setText("" + indexCount + "/" + "200");
	}

	@Override
	public void onClick(View v) {
		String content = mContent.getText().toString();

		if (Utils.isStringEmpty(content)) {
			this.showToast("请输入反馈内容哦！");
			return;
		}

		String phoneNum = mPhoneNum.getText().toString();
		// The phone number is optional: an empty field passes, and only a non-empty one must
		// satisfy Utils.isPhoneNum.
		if (!Utils.isStringEmpty(phoneNum) && !Utils.isPhoneNum(phoneNum)) {
			this.showToast("请输入有效的手机号哦！");
			return;
		}

		String verifyCode = mVerifyCode.getText().toString();
		String valCode = mTextVerifyCode.getText().toString();
		// Only the typed code is trimmed, and it must equal the shown digits exactly, so a shown
		// "0042" needs its leading zeros.
		if (!verifyCode.trim().equals(valCode)) {
			this.showToast("您输入的验证码不正确");
			return;
		}
		// Without user data the feedback is posted with a null user id.
		String userId = Const.userData == null ? null
				: Const.userData.detail.userId;
		String pData = PckData.feedBack(userId, content, phoneNum);
		this.doPostRequest(pData, NetEvent.FeedBack);

		// A new code is shown right after sending, before any reply, so the next submission needs
		// the new code.
		mTextVerifyCode.setText(getRandomVerifyCode());
	}

	@Override
	public void onRequestSuccess(RequestResult result) throws JSONException {
		super.onRequestSuccess(result);
		this.showToast("感谢您的反馈");
		mContent.setText("");
		mVerifyCode.setText("");
		// Passing null works because onBackAction does not use its argument.
		onBackAction(null);
	}

	@SuppressLint("DefaultLocale")
	public String getRandomVerifyCode() {
		int randomNumber;
		// Math.random() lies in [0,1), so the value is 0 to 9999; "%04d" pads it, e.g. 7 becomes
		// "0007".
		randomNumber = (int) (Math.random() * 10000);
		return String.format("%04d", randomNumber);
	}

	@Override
	public void onBackAction(NavigationBar nav) {
		((FrameActivity) getActivity()).changeContent(MainFragment.class);
	}

	@Override
	public void onLeftBtnAction(NavigationBar nav) {
	}

	@Override
	public void onRightBtnAction(NavigationBar nav) {
		((FrameActivity) getActivity()).getMenu().toggle();
	}
}
