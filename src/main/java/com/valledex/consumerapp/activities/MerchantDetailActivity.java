/*
 * Shows one merchant's details and routes the user to its map, comments, ordering and sharing
 * screens. It reads the merchant id from the launching intent and, if a list entry was passed
 * along, fills the header views at once. It then posts a detail request, and onRequestSuccess
 * overwrites those views with the server's data and stores it in merchant. Every click is ignored
 * until merchant is set. A login broadcast re-sends the detail request so the user-specific
 * favorite state is refreshed. The favorite button sends the opposite of its current selected
 * state and flips itself only when that request succeeds.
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
import com.valledex.sqlite.GetMerchantDetail;
import com.valledex.sqlite.GetMerchantList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import org.json.JSONException;

public class MerchantDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mImage;
    private TextView mName;
    private TextView mAvgCost;
    private TextView mHours;
    private TextView mDetailComment;
    private TextView mAddress;
    private TextView mPhoneNum;
    private TextView mAllComment;
    private TextView mNick;
    private TextView mCommentTime;
    private TextView mComment;
    private RatingBar mStars;
    private RatingBar mCommentStars;
    private ImageButton mBtnShare;
    private ImageButton mBtnFavorite;
    private Button mBtnOrder;
    private EditText mCommentEdit;
    /**
     * Containers for the latest-comment block; they are always shown or hidden together, depending
     * on whether the response has a last comment.
     */
    private View comment1, comment2;

    /**
     * May be null if the launcher omitted the extra; it is still passed to every request and to
     * each child screen.
     */
    private String merchantId;
    /**
     * Null until the first GetMerchantDetail response is parsed; onClick checks it, so all buttons
     * do nothing before the data arrives.
     */
    private GetMerchantDetail merchant;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        merchantId = getIntent().getStringExtra("fsd.merchant_id");
        setContentView(R.layout.ac_merchant_detail);
        setTitle(R.string.merchant_detail);

        mBtnShare = new ImageButton(this);
        mBtnShare.setImageResource(R.drawable.btn_nav_share);
        mBtnShare.setBackgroundResource(R.drawable.trans);
        mBtnShare.setOnClickListener(this);
        // Ten density-independent pixels converted to pixels, so the touch padding looks the same
        // size on any screen density.
        int p = dp2px(10);
        mBtnShare.setPadding(p, p, p, p);

        mBtnFavorite = new ImageButton(this);
        mBtnFavorite.setImageResource(R.drawable.btn_nav_favorite);
        mBtnFavorite.setBackgroundResource(R.drawable.trans);
        mBtnFavorite.setOnClickListener(this);
        mBtnFavorite.setPadding(p, p, p, p);
        LinearLayout btnsContainer = new LinearLayout(this);
        // A width of 0 with weight 1 on both buttons splits the container's width equally between
        // share and favorite.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        btnsContainer.addView(mBtnShare, params);
        btnsContainer.addView(mBtnFavorite, params);
        navigationBar.setCustomRightNavigationItems(btnsContainer);

        mImage = (ImageView) findViewById(R.id.iv_image);
        mName = (TextView) findViewById(R.id.tv_name);
        mAvgCost = (TextView) findViewById(R.id.tv_avgCost);
        mDetailComment = (TextView) findViewById(R.id.tv_detail_comment);
        mHours = (TextView) findViewById(R.id.tv_businessHours);
        mAddress = (TextView) findViewById(R.id.tv_address);
        mPhoneNum = (TextView) findViewById(R.id.tv_phoneNum);
        mAllComment = (TextView) findViewById(R.id.tv_all_comment);
        mNick = (TextView) findViewById(R.id.tv_nick);
        mComment = (TextView) findViewById(R.id.tv_comment);
        mCommentTime = (TextView) findViewById(R.id.tv_comment_time);
        mStars = (RatingBar) findViewById(R.id.rb_stars);
        mCommentStars = (RatingBar) findViewById(R.id.rb_comment_stars);
        mBtnOrder = (Button) findViewById(R.id.btn_order);
        mCommentEdit = (EditText) findViewById(R.id.et_comment);
        comment1 = findViewById(R.id.ll_comment1);
        comment2 = findViewById(R.id.ll_comment2);

        mAddress.setOnClickListener(this);
        mPhoneNum.setOnClickListener(this);
        mAllComment.setOnClickListener(this);
        mBtnOrder.setOnClickListener(this);
        mCommentEdit.setOnClickListener(this);
        getData();
        // Paired with the unregister in onDestroy; each login broadcast re-runs getData so the
        // request carries the new user id.
        registerReceiver(loginReceiver, new IntentFilter("fsd.action.login_success"));

        // Show the list entry's data right away while the detail request is pending
        Intent intent = getIntent();
        // Null when the screen is opened without a list entry; the header then stays empty until
        // the detail response fills it.
        GetMerchantList.Merchant pm = intent.getParcelableExtra("fsd.merchant");
        if (pm != null) {
            loadWebImage(pm.image, mImage);
            mName.setText(pm.merchantName);
            mStars.setRating(pm.stars);
            // One decimal place, so an averageSpend of 45 shows as "人均 ￥45.0".
            mAvgCost.setText(String.format("人均 ￥%.1f", pm.averageSpend));
            mDetailComment.setText("口味:" + pm.taste + " 服务:" + pm.service + " 环境:" + pm.environment);
            // A null hours value shows only the label instead of the text "null".
            mHours.setText("营业时间:" + (pm.hours == null ? "" : pm.hours));

            // Image options with memory and disk caching, EXIF orientation applied, RGB_565
            // bitmaps (2 bytes per pixel instead of 4) and a placeholder for an empty URI; built
            // only when a list entry was passed.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageForEmptyUri(R.drawable.ic_holder)
                    .build();
        }
    }

    @Override
    protected void onDestroy() {
        // Must run before super.onDestroy so the receiver registered in onCreate does not outlive
        // the activity.
        unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getData();
        }
    };

    /**
     * Logs when merchantId is missing but still sends the request; the user id is null for a
     * guest, so the server gets no user for favorite state.
     */
    private void getData() {
        if (merchantId == null) {
            Log.e(TAG, "===参数错误==merchantId 为空");
        }
        doPostRequest(PckData.getMerchantDetail(Const.userData == null ? null : Const.userData.detail.userId, merchantId), NetEvent.GetMerchantDetail);
    }

    @Override
    public void onRequestSuccess(RequestResult requestResult) throws JSONException {
        super.onRequestSuccess(requestResult);
        switch (requestResult.event) {

            case GetMerchantDetail:
                // Storing the parsed response in merchant is what lets onClick start reacting to
                // taps.
                merchant = Const.fromJson(requestResult.responseString, GetMerchantDetail.class);
                loadWebImage(merchant.detail.image, mImage);
                mName.setText(merchant.detail.merchantName);
                mStars.setRating(merchant.detail.stars);
                mAvgCost.setText(String.format("人均 ￥%.1f", merchant.detail.averageSpend));
                mDetailComment.setText("口味:" + merchant.detail.taste + " 服务:" + merchant.detail.service + " 环境:" + merchant.detail.environment);
                mHours.setText("营业时间:" + (merchant.detail.hours == null ? "" : merchant.detail.hours));
                mAddress.setText(merchant.detail.address);
                mPhoneNum.setText(merchant.detail.telephone);
                // With no last comment both comment containers are collapsed with GONE, so they
                // take no space.
                if (merchant.detail.lastComment != null) {
                    mNick.setText(merchant.detail.lastComment.nickName);
                    mCommentStars.setRating(merchant.detail.lastComment.stars);
                    mComment.setText(merchant.detail.lastComment.content);
                    mCommentTime.setText(merchant.detail.lastComment.time);
                    comment1.setVisibility(View.VISIBLE);
                    comment2.setVisibility(View.VISIBLE);
                } else {
                    comment1.setVisibility(View.GONE);
                    comment2.setVisibility(View.GONE);
                }
                // Only a value of exactly 1 marks the favorite button selected; any other value
                // clears it.
                mBtnFavorite.setSelected(merchant.detail.isFavorite == 1);
                break;

            case ChangeFavorites:
                showToast("操作成功");
                // The response carries no state, so the local state is flipped: an unselected
                // button sent true in changeFavorite and becomes selected here.
                mBtnFavorite.setSelected(!mBtnFavorite.isSelected());
                break;
        }


    }

    @Override
    public void onClick(View v) {
        if (merchant != null) {
            if (v == mAddress) {
                Intent intent = new Intent(this, MerchantLocationMapActivity.class);
                intent.putExtra("fsd.latitude", merchant.detail.latitude);
                intent.putExtra("fsd.longitude", merchant.detail.longitude);
                intent.putExtra("fsd.merchant_name", merchant.detail.merchantName);
                intent.putExtra("fsd.merchant_address", merchant.detail.address);
                startActivity(intent);
            } else if (v == mPhoneNum) {
                // Dials the displayed text, which came from the response's telephone field.
                Utils.dialPhone(this, mPhoneNum.getText().toString());
            } else if (v == mAllComment) {
                Intent intent = new Intent(this, AllCommentsActivity.class);
                intent.putExtra("fsd.merchant_id", merchantId);
                startActivity(intent);
            } else if (v == mBtnOrder) {
                Intent intent = new Intent(this, OrderingActivity.class);
                intent.putExtra("fsd.merchant_id", merchantId);
                intent.putExtra("fsd.merchant_name", merchant.detail.merchantName);
                intent.putExtra("fsd.merchant_telephone", merchant.detail.telephone);
                intent.putExtra("fsd.latitude", merchant.detail.latitude);
                intent.putExtra("fsd.longitude", merchant.detail.longitude);
                startActivity(intent);
            } else if (v == mCommentEdit) {
                // Commenting needs a logged-in user; a guest gets a dialog whose positive button
                // opens the login screen.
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
                    Intent intent = new Intent(this, CommentActivity.class);
                    intent.putExtra("fsd.merchant_id", merchantId);
                    startActivity(intent);
                }

            } else if (v == mBtnShare) {
                Utils.shareMsg(this, "分享", "找吃分享", Const.SHARE_CONTENT, null);
            } else if (v == mBtnFavorite) {
                // Passes the desired new state, the inverse of what the button currently shows.
                changeFavorite(!mBtnFavorite.isSelected());
            }
        }
    }

    /**
     * Sends the favorite change only for a logged-in user; a guest gets the same login dialog as
     * the comment field.
     */
    private void changeFavorite(boolean selected) {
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
            doPostRequest(PckData.changeFavorites(selected, Const.userData.detail.userId, null, merchantId), NetEvent.ChangeFavorites);
        }
    }

}
