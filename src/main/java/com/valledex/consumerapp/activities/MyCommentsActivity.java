/*
 * Shows a two-tab screen, merchants and dishes, whose tab bodies are the f_merchant and f_dishes
 * views already in the layout. setup() must run on the TabHost before addTab, because the host is
 * looked up with findViewById rather than provided by a TabActivity.
 */
package com.valledex.consumerapp.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.rennorio.base.BaseActivity;

public class MyCommentsActivity extends BaseActivity {
	
	/**
	 * Tab tags; each one identifies a single tab within mTabHost.
	 */
	public static final String TAB_MERCHANT = "merchant";
	public static final String TAB_DISHES = "dishes";
	
	private TabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_my_comments);
		setTitle(R.string.my_comments);
		mTabHost = (TabHost)findViewById(R.id.th_favorites);
		mTabHost.setup();

		mTabHost.addTab(mTabHost.newTabSpec(TAB_MERCHANT).setIndicator(getIndicatorView("商户")).setContent(R.id.f_merchant));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_DISHES).setIndicator(getIndicatorView("菜品")).setContent(R.id.f_dishes));
	}

	private View getIndicatorView(String title){
		// Each tab gets its own freshly inflated indicator with a 16sp title.
		ViewGroup view = (ViewGroup)mLayoutInflater.inflate(R.layout.tab_indicator, null);
		TextView titleView = (TextView)view.findViewById(R.id.title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		titleView.setText(title);
		return view;
	}
}
