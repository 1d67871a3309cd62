/*
 * Shows one dish's details and lets the user order it, view the merchant on a map, call the
 * merchant, share, favorite and comment. onCreate builds the share and favorite nav buttons and
 * binds the views. It then calls getData and fills the same views from a list-item Parcelable, if
 * one was passed. onRequestSuccess handles two events. A GetDishesDetail response stores dishes
 * and refills every field, including the favorite state and the latest comment. A ChangeFavorites
 * response flips the favorite button. A login broadcast re-runs getData, so the detail is fetched
 * again with the new user id.
 */
package com.valledex.consumerapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.GetDishesDetail;
import com.valledex.sqlite.GetDishesList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import org.json.JSONException;

public class DishesDetailActivity extends BaseActivity implements View.OnClickListener {
	private String dishesId;
	private ImageView mImage;
	private ImageButton mBtnShare, mBtnFavorite;
	private TextView dishesName, price, material, sales, merchantPhoneNum, distance, merchantName, mAllComment;
	private EditText mCommentEdit;
	private GetDishesDetail dishes;
	private Button btnOrder;
	private TextView mNick, mComment, mCommentTime;
	private View comment1, comment2;
	private RatingBar mCommentStars;
	/**
	 * When true the order button is GONE, for callers that open this screen from a place where
	 * ordering is not offered.
	 */
	private boolean hideOrderBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every placeholder here is ic_holder1, so the image slot shows it while loading, on
		// failure and for an empty URI.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).showImageOnLoading(R.drawable.ic_holder1).showImageOnFail(R.drawable.ic_holder1).showImageForEmptyUri(R.drawable.ic_holder1).build();

		dishesId = getIntent().getStringExtra("fsd.dishes_id");
		// Defaults to false, so the order button shows unless the caller asks to hide it.
		hideOrderBtn = getIntent().getBooleanExtra("fsd.dishes_hide_order", false);

		setContentView(R.layout.ac_dishes_detail);
		setTitle(R.string.dishes_detail);

		mBtnShare = new ImageButton(this);
		mBtnShare.setImageResource(R.drawable.btn_nav_share);
		mBtnShare.setBackgroundResource(R.drawable.trans);
		mBtnShare.setOnClickListener(this);
		// dp2px(10) is computed once and shared by both nav buttons.
		final int padding = dp2px(10);
		mBtnShare.setPadding(padding, padding, padding, padding);

		mBtnFavorite = new ImageButton(this);
		mBtnFavorite.setImageResource(R.drawable.btn_nav_favorite);
		mBtnFavorite.setBackgroundResource(R.drawable.trans);
		mBtnFavorite.setOnClickListener(this);
		mBtnFavorite.setPadding(padding, padding, padding, padding);

		LinearLayout layout = new LinearLayout(this);
		// Width 0 with weight 1 on each child makes the share and favorite buttons split the nav
		// area equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;

		layout.addView(mBtnShare, params);
		layout.addView(mBtnFavorite, params);
		navigationBar.setCustomRightNavigationItems(layout);

		mImage = (ImageView) findViewById(R.id.iv_image);
		dishesName = (TextView) findViewById(R.id.tv_name);
		price = (TextView) findViewById(R.id.tv_price);
		material = (TextView) findViewById(R.id.tv_material);
		sales = (TextView) findViewById(R.id.tv_sales);
		merchantName = (TextView) findViewById(R.id.tv_merchant_name);
		merchantPhoneNum = (TextView) findViewById(R.id.tv_merchant_phoneNum);
		merchantPhoneNum.setOnClickListener(this);
		distance = (TextView) findViewById(R.id.tv_merchant_distance);
		distance.setOnClickListener(this);
		btnOrder = (Button) findViewById(R.id.btn_order);
		btnOrder.setOnClickListener(this);
		// 设置是否隐藏
		btnOrder.setVisibility(hideOrderBtn ? View.GONE : View.VISIBLE);

		mCommentEdit = (EditText) findViewById(R.id.et_comment);
		mCommentEdit.setOnClickListener(this);
		mAllComment = (TextView) findViewById(R.id.tv_all_comment);

		mNick = (TextView) findViewById(R.id.tv_nick);
		mComment = (TextView) findViewById(R.id.tv_comment);
		mCommentTime = (TextView) findViewById(R.id.tv_comment_time);
		mCommentStars = (RatingBar) findViewById(R.id.rb_comment_stars);
		comment1 = findViewById(R.id.ll_comment1);
		comment2 = findViewById(R.id.ll_comment2);

		mAllComment.setOnClickListener(this);

		// The request goes out before the receiver is registered and before the preview is shown.
		// The preview below writes the same views the detail response writes.
		getData();
		registerReceiver(loginReceiver, new IntentFilter("fsd.action.login_success"));

		// The list screen passes its Dishes row here, so name, price, description, sales and image
		// can be shown from that data.
		GetDishesList.Dishes d = getIntent().getParcelableExtra("fsd.dishes");
		if (d != null) {
			loadWebImage(d.image, mImage);
			dishesName.setText(d.dishesName);
			setTitle(d.dishesName);
			price.setText("￥" + d.price());
			material.setText("描述:" + (d.material == null ? "" : d.material));
			sales.setText("有" + d.sales + "人吃过");
			// From here on, options sets only the empty-URI placeholder; the set built at the top
			// also had loading and failure images.
			options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).showImageForEmptyUri(R.drawable.ic_holder1).build();
		}
	}

	/**
	 * Re-fetching after a login makes the request carry the new user id, so isFavorite in the
	 * response reflects that user.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			getData();
		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	private void getData() {
		if (dishesId == null) {
			Log.e(TAG, "===参数错误==dishesId 为空");
		}

		// A guest sends a null user id.
		doPostRequest(PckData.getDishesDetail(Const.userData == null ? null : Const.userData.detail.userId, dishesId), NetEvent.GetDishesDetail);
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult) throws JSONException {
		super.onRequestSuccess(requestResult);
		switch (requestResult.event) {
		case GetDishesDetail:
			// The parsed response is kept in dishes for onClick to read merchant id, phone and
			// coordinates.
			dishes = Const.fromJson(requestResult.responseString, GetDishesDetail.class);
			loadWebImage(dishes.detail.image, mImage);
			dishesName.setText(dishes.detail.dishesName);
			setTitle(dishes.detail.dishesName);
			// One decimal with a trailing ".0" dropped, as the preview's d.price(): 12.5 shows as
			// "￥12.5", 12.0 as "￥12".
			price.setText("￥" + String.format("%.1f", dishes.detail.price).replaceAll("\\.0$", ""));
			material.setText("描述:" + (dishes.detail.material == null ? "" : dishes.detail.material));
			sales.setText("有" + dishes.detail.sales + "人吃过");

			distance.setText(dishes.detail.address);// 设置地址
			merchantName.setText(dishes.detail.merchantName);// 设置商店名称
			merchantPhoneNum.setText(dishes.detail.telephone);// 设置电话号码
			// dishes.detail.isFavorite 的值为 1 表示已收藏
			mBtnFavorite.setSelected(dishes.detail.isFavorite == 1);
			// With no lastComment, both comment rows are hidden rather than left with stale or
			// empty text.
			if (dishes.detail.lastComment != null) {
				mNick.setText(dishes.detail.lastComment.nickName);
				mCommentStars.setRating(dishes.detail.lastComment.stars);
				mComment.setText(dishes.detail.lastComment.content);
				mCommentTime.setText(dishes.detail.lastComment.time);
				comment1.setVisibility(View.VISIBLE);
				comment2.setVisibility(View.VISIBLE);
			} else {
				comment1.setVisibility(View.GONE);
				comment2.setVisibility(View.GONE);
			}

			break;
		// The response body is not read. The button is toggled because the request asked for the
		// opposite of the current state: an unselected button sends favorite=true, and success
		// selects it.
		case ChangeFavorites:
			showToast("操作成功");
			mBtnFavorite.setSelected(!mBtnFavorite.isSelected());
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Order and map use fields from dishes, which is set only by a GetDishesDetail response, so
		// they do nothing until it has arrived.
		if (v == btnOrder && dishes != null) {// 点击订餐响应事件
			Intent i = new Intent(this, OrderingActivity.class);
			i.putExtra("fsd.merchant_id", dishes.detail.merchantId);
			i.putExtra("fsd.merchant_name", dishes.detail.merchantName);
			i.putExtra("fsd.merchant_telephone", dishes.detail.telephone);
			i.putExtra("fsd.latitude", dishes.detail.latitude);
			i.putExtra("fsd.longitude", dishes.detail.longitude);
			startActivity(i);
		} else if (v == distance && dishes != null) {
			Intent i = new Intent(this, MerchantLocationMapActivity.class);
			i.putExtra("fsd.latitude", dishes.detail.latitude);
			i.putExtra("fsd.longitude", dishes.detail.longitude);
			i.putExtra("fsd.merchant_name", dishes.detail.merchantName);
			i.putExtra("fsd.merchant_address", dishes.detail.address);
			startActivity(i);
		} else if (v == merchantPhoneNum) {
			// Dials whatever text the phone view holds, which the detail response sets from
			// telephone.
			Utils.dialPhone(this, merchantPhoneNum.getText().toString());
		} else if (v == mCommentEdit) {
			// Guests get a login prompt. Only the positive button opens LoginActivity, and the
			// receiver then reloads this screen's data.
			if (Const.userData == null) {
				showAlert("未登录", "您还没有登录，现在登录？", "登录", "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							startActivityQuickly(LoginActivity.class);
						}
					}
				});
			} else {
				Intent i = new Intent(this, CommentActivity.class);
				i.putExtra("fsd.dishes_id", dishesId);
				startActivity(i);
			}
		} else if (v == mBtnShare) {
			Utils.shareMsg(this, "分享", "找吃分享", Const.SHARE_CONTENT, null);
		} else if (v == mBtnFavorite) {
			// Asks for the inverse of the current state; the button changes only after the
			// ChangeFavorites success arrives.
			changeFavorite(!mBtnFavorite.isSelected());
		} else if (v == mAllComment) {
			Intent i = new Intent(this, AllCommentsActivity.class);
			i.putExtra("fsd.dishes_id", dishesId);
			startActivity(i);
		}
	}

	/**
	 * Same login gate as the comment box. Logged-in users send the request and wait for its
	 * response before the button changes.
	 */
	private void changeFavorite(boolean favorite) {
		if (Const.userData == null) {
			showAlert("未登录", "您还没有登录，现在登录？", "登录", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						startActivityQuickly(LoginActivity.class);
					}
				}
			});
		} else {
			doPostRequest(PckData.changeFavorites(favorite, Const.userData.detail.userId, dishesId, null), NetEvent.ChangeFavorites);
		}
	}
}
