/*
 * Collects a written review plus four star ratings for the merchant, dish and order whose ids
 * arrive as intent extras. The navigation bar's right button submits the review. The text must be
 * at least 10 characters and a user must be logged in before the request is posted. On success the
 * activity shows a toast, returns RESULT_OK and closes.
 */
package com.valledex.consumerapp.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.RatingBar;

import com.valledex.consumerapp.R;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;
import com.rennorio.base.NavigationBar;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import org.json.JSONException;

/**
 * 发表点评
 */
public class CommentActivity extends BaseActivity implements NavigationBar.NavigationListener {
	private EditText mComment;
	private RatingBar totalStars, tasteStars, serviceStars, environmentStars;
	private String merchantId, dishesId, orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		merchantId = getIntent().getStringExtra("fsd.merchant_id");
		dishesId = getIntent().getStringExtra("fsd.dishes_id");
		orderId = getIntent().getStringExtra("fsd.order_id");

		setContentView(R.layout.ac_comment);
		setTitle("发表点评");

		mComment = (EditText) findViewById(R.id.et_comment);
		totalStars = (RatingBar) findViewById(R.id.rb_stars);
		tasteStars = (RatingBar) findViewById(R.id.rb_tasteStars);
		serviceStars = (RatingBar) findViewById(R.id.rb_serviceStars);
		environmentStars = (RatingBar) findViewById(R.id.rb_environmentStars);
		// The right button's text is emptied so that only the btn_nav_ok drawable shows.
		navigationBar.setRightBtnText("");
		navigationBar.getRightBtn().setBackgroundResource(R.drawable.btn_nav_ok);
		navigationBar.setListener(this);
	}

	@Override
	public void onBackAction(NavigationBar bar) {
		onBackPressed();
	}

	@Override
	public void onLeftBtnAction(NavigationBar bar) {
	}

	@Override
	public void onRightBtnAction(NavigationBar bar) {
		String commentString = mComment.getText().toString();
		// The check uses String.length, so any 10 characters pass and 9 are refused, whatever
		// script they are in.
		if (Utils.isStringEmpty(commentString) || commentString.length() < 10) {
			showToast("请输入10个汉字以上的评论内容");
		} else {
			if (Const.userData == null) {
				showToast("您还没有登录");
			} else {
				// The user id and nickname come from Const.userData, which the check above has
				// confirmed is non-null.
				doPostRequest(PckData.comment(Const.userData.detail.userId, Const.userData.detail.nickName, merchantId, dishesId, commentString, totalStars.getRating(), tasteStars.getRating(), serviceStars.getRating(), environmentStars.getRating(), orderId), NetEvent.Comment);
			}
		}
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult) throws JSONException {
		super.onRequestSuccess(requestResult);
		showToast("操作成功");
		// A caller that started this screen for a result receives RESULT_OK only after the post
		// succeeds.
		setResult(RESULT_OK);
		finish();
	}
}
