/*
 * Hosts the merchant tab: a search box in the navigation bar, a city button, an area button and a
 * sort radio group above a child container. That container shows either the merchant list or an
 * area picker. Sort choices are written to the static positionSeq and assessSeq, which the list
 * fragment reads when it builds its request, and a broadcast tells it to reload. Area picks come
 * back through onAreaChanged and city changes arrive as a broadcast registered in onCreate. Both
 * restore the same list instance held in contentFragment.
 */
package com.valledex.consumerapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.valledex.consumerapp.FrameActivity;
import com.valledex.consumerapp.R;
import com.valledex.consumerapp.activities.CityChooseActivity;
import com.valledex.consumerapp.activities.MerchantSearchResultActivity;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseFragment;
import com.rennorio.base.NavigationBar;
import com.rennorio.base.NavigationBar.NavigationListener;

/**
 * 商家Fragment
 */
public class MerchantFragment extends BaseFragment implements
		AreaListFragment.OnAreaChangeListener, OnClickListener,
		OnCheckedChangeListener, OnEditorActionListener, NavigationListener {
	public static int positionSeq = -1;// 距离排序，-1不排序，0按远近
	public static int assessSeq = -1;// 评价排序，-1不排序，0按评价
	private Button mBtnArea;
	private RadioGroup mSortGroup;
	private EditText mMerchantSearchEdit;
	private BaseFragment contentFragment;
	private FrameActivity activity = null;// 主Activity,用于获取menu
	private BroadcastReceiver receiver = null;

	@Override
	public View setContenView(LayoutInflater inflater) {
		showNavigationBar(true);// 显示导航条
		LinearLayout.LayoutParams params = (LayoutParams) navigationBar
				.getTitleTextView().getLayoutParams();
		// Zero margins on the title view's own layout params, reused below so the search box fills
		// the title's slot.
		int margin = dp2px(0);
		params.setMargins(margin, margin, margin, margin);

		mMerchantSearchEdit = new EditText(getActivity());
		mMerchantSearchEdit.setLayoutParams(params);
		mMerchantSearchEdit.setSingleLine();
		mMerchantSearchEdit.setBackgroundResource(R.drawable.et_search_bg);
		mMerchantSearchEdit.clearFocus();
		mMerchantSearchEdit.setHint(R.string.hint_search_merchant);
		// Shows a search key on the soft keyboard; pressing it reaches onEditorAction.
		mMerchantSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mMerchantSearchEdit.setOnEditorActionListener(this);
		navigationBar.setCustomTitleView(mMerchantSearchEdit);
		// 增加个空的TextView，用于消除输入框的焦点
		TextView substitute = new TextView(getActivity());
		substitute.setFocusable(true);
		substitute.setFocusableInTouchMode(true);
		ViewGroup parentView = (ViewGroup) mMerchantSearchEdit.getParent();
		parentView.addView(substitute, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		substitute.requestFocus();

		// Falls back to 城市 until a city name has been set.
		navigationBar.setLeftBtnText(Const.ServiceLocation.cityName == null ? "城市"
				: Const.ServiceLocation.cityName);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.btn_city);
		navigationBar.setRightBtnText("");
		navigationBar.getRightBtn().setBackgroundResource(
				R.drawable.nav_button_menu);

		navigationBar.setListener(this);
		// The navigation bar is fully set up before the body view is inflated and returned.
		return inflater.inflate(R.layout.view_merchant, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mBtnArea = (Button) view.findViewById(R.id.btn_area);
		mBtnArea.setText("全部区域");
		mBtnArea.setOnClickListener(this);
		mSortGroup = (RadioGroup) view.findViewById(R.id.rg_sort);
		mSortGroup.setOnCheckedChangeListener(this);
		// Created once and kept, so closing the area list brings back the same list instance, which
		// reloads from the first page.
		contentFragment = new MerchantListFragment();
		getChildFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, contentFragment).commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached so the right navigation button can toggle the activity's menu.
		activity = (FrameActivity) getActivity();
		// 注册接收城市改变广播
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver writes to navigationBar and mBtnArea, so it relies on the view
				// having been created by the time a broadcast arrives.
				String cityName = intent.getStringExtra("cityName");
				navigationBar.setLeftBtnText(cityName);
				mBtnArea.setText("全部区域");
				// The area label goes back to all areas; only a MerchantListFragment is reloaded,
				// through its pull-down handler with no view.
				if (contentFragment instanceof MerchantListFragment)
					// 重新加载新城市列表
					((MerchantListFragment) contentFragment)
							.onPullDownToRefresh(null);
			}
		};
		getActivity().registerReceiver(receiver,
				new IntentFilter("fsd.action.city_changed"));
	}

	@Override
	public void onDestroy() {
		// Unregisters from the same activity the receiver was registered with in onCreate.
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	// 区域选择监听
	@Override
	public void onAreaChanged() {
		// Clearing the selection means the next area-button click opens the picker again. The
		// label prefers the region name, then the district name: an empty regionId with a district
		// set shows the district name.
		mBtnArea.setSelected(false);
		if (!Utils.isStringEmpty(Const.ServiceLocation.regionId))
			mBtnArea.setText(Const.ServiceLocation.regionName);
		else if (!Utils.isStringEmpty(Const.ServiceLocation.disId))
			mBtnArea.setText(Const.ServiceLocation.disName);
		else
			mBtnArea.setText("全部区域");
		// Puts the kept list fragment back in place of the picker.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, contentFragment).commit();
	}

	// 排序选择监听
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Both sorts are reset first so at most one is active: btn_distance gives positionSeq 0
		// and assessSeq -1, btn_praise gives the reverse, and any other id leaves both at -1.
		positionSeq = -1;
		assessSeq = -1;
		if (checkedId == R.id.btn_distance) {
			positionSeq = 0;
		} else if (checkedId == R.id.btn_praise) {
			assessSeq = 0;
		}
		// MerchantListFragment listens for this action and reloads using the new sort values.
		sendBoradcast("fsd.action.refresh_merchant_list");
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnArea) {
			// The selected state is the open/closed flag for the area picker. Selected shows a new
			// AreaListFragment that calls back into this fragment, and deselected restores the
			// list.
			mBtnArea.setSelected(!mBtnArea.isSelected());
			if (mBtnArea.isSelected()) {
				AreaListFragment area = new AreaListFragment(this);
				getChildFragmentManager().beginTransaction()
						.replace(R.id.realtabcontent, area).commit();
			} else {
				getChildFragmentManager().beginTransaction()
						.replace(R.id.realtabcontent, contentFragment).commit();
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action on the box starts a search, and an empty keyword is passed on
		// unchanged. A hardware Enter calls this on key down and again on key up: only the down
		// searches.
		String keyword = v.getText().toString();
		if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
			return true;
		}
		// Only the search box is handled; any other view returns false so default handling
		// continues.
		if (v == mMerchantSearchEdit) {
			System.out.println("====merchant===" + keyword);
			Intent i = new Intent(getActivity(),
					MerchantSearchResultActivity.class);
			i.putExtra("fsd.search.keyword", keyword);
			startActivity(i);
			return true;
		}
		return false;
	}

	@Override
	public void onBackAction(NavigationBar navigationBar) {
	}

	@Override
	public void onLeftBtnAction(NavigationBar navigationBar) {
		startActivityQuickly(CityChooseActivity.class);// 城市选择
	}

	@Override
	public void onRightBtnAction(NavigationBar navigationBar) {
		// Uses the activity cached in onCreate.
		activity.getMenu().toggle();
	}
}
