/*
 * Hosts four bottom tabs (merchant, dishes, messages, mine) and swaps a child fragment into the
 * shared content area when the tab changes. The current child is kept in contentFragment, put into
 * the saved state and fetched back on recreation; a fresh start places the merchant fragment. A
 * broadcast receiver, registered with the view and unregistered when it is destroyed, updates the
 * unread-message badge on the messages tab. Other screens switch tabs through selectTab.
 */
package com.valledex.consumerapp.frame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.valledex.consumerapp.FrameActivity;
import com.valledex.consumerapp.R;
import com.valledex.consumerapp.components.DummyTabContent;
import com.valledex.consumerapp.fragments.DishesFragment;
import com.valledex.consumerapp.fragments.MerchantFragment;
import com.valledex.consumerapp.fragments.MessagesFragment;
import com.valledex.consumerapp.fragments.MineFragment;
import com.rennorio.Const;
import com.rennorio.base.BaseFragment;

public class MainFragment extends BaseFragment {
	/**
	 * The child now shown in the content area; the tab listener replaces it on each switch.
	 */
	public BaseFragment contentFragment;
	private MerchantFragment merchant;
	private DishesFragment dishes;
	private MessagesFragment messages;
	private MineFragment mine;

	/**
	 * Tab tags; the same strings are compared in the tab listener and in getIndicatorView to pick
	 * the fragment and the drawable.
	 */
	public static final String TAB_MERCHANT = "商户";
	public static final String TAB_DISHES = "菜品";
	public static final String TAB_MESSAGES = "消息";
	public static final String TAB_MINE = "我的";

	private TabHost mTabHost;
	private TextView msgBadeg;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("fsd.action.push_message_num_change".equals(intent.getAction())) {
				int num = intent.getIntExtra("fsd.push_msg_num", 0);
				// A count of 0 or below, which is also the default when the extra is missing,
				// hides the badge; a positive count such as 3 shows "3".
				msgBadeg.setVisibility(num<=0?View.GONE:View.VISIBLE);
				msgBadeg.setText("" + num);

			}
		}
	};

	@Override
	public View setContenView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fr_main, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// On first creation the merchant fragment is placed and the activity title is set; on
		// recreation the child saved in onSaveInstanceState is fetched back by the same key.
		if (savedInstanceState == null) {
			contentFragment = new MerchantFragment();

			Activity at = getActivity();
			if (at != null && at instanceof FrameActivity) {
				((FrameActivity) at).setTitle(getResources().getString(
						R.string.m_merchant));
			}
		} else {
			contentFragment = (BaseFragment) getChildFragmentManager()
					.getFragment(savedInstanceState, "contentFragment");
		}

		getChildFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, contentFragment).commit();

		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		mTabHost.setup();
		// Each tab's content is a dummy; the real page is the child fragment that the listener
		// below places in realtabcontent.
		mTabHost.addTab(mTabHost.newTabSpec(TAB_MERCHANT)
				.setIndicator(getIndicatorView(TAB_MERCHANT))
				.setContent(new DummyTabContent(getActivity())));

		mTabHost.addTab(mTabHost.newTabSpec(TAB_DISHES)
				.setIndicator(getIndicatorView(TAB_DISHES))
				.setContent(new DummyTabContent(getActivity())));

		mTabHost.addTab(mTabHost.newTabSpec(TAB_MESSAGES)
				.setIndicator(getIndicatorView(TAB_MESSAGES))
				.setContent(new DummyTabContent(getActivity())));

		mTabHost.addTab(mTabHost.newTabSpec(TAB_MINE)
				.setIndicator(getIndicatorView(TAB_MINE))
				.setContent(new DummyTabContent(getActivity())));

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// Each switch builds a new fragment for the chosen tab, so a page is recreated on
				// every visit instead of reused.
				try {
					BaseFragment temp = null;
					if (TAB_MERCHANT.equals(tabId)) {
						merchant = new MerchantFragment();
						temp = merchant;
					} else if (TAB_DISHES.equals(tabId)) {
						dishes = new DishesFragment();
						temp = dishes;

					} else if (TAB_MESSAGES.equals(tabId)) {
						messages = new MessagesFragment();
						temp = messages;

					} else if (TAB_MINE.equals(tabId)) {
						mine = new MineFragment();
						temp = mine;
					}

					contentFragment = temp;
					FragmentTransaction ft = getChildFragmentManager()
							.beginTransaction();
					ft.replace(R.id.realtabcontent, temp);
					ft.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// TabHost already makes the first added tab current, so selecting the merchant tag again
		// does not fire the listener, and the child placed or restored above stays.
		mTabHost.setCurrentTabByTag(TAB_MERCHANT);
		// Registered on each view creation and paired with the unregister in onDestroyView.
		getActivity().registerReceiver(receiver,
				new IntentFilter("fsd.action.push_message_num_change"));

	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	/**
	 * Inflates a tab indicator with the tab's background drawable. For the messages tab, its badge
	 * view is kept in msgBadeg for the receiver, and it gets the user's unread count when a user
	 * is present.
	 */
	private View getIndicatorView(String tab) {
		ViewGroup tabIndicator = (ViewGroup) mLayoutInflater.inflate(
				R.layout.main_tab, null);
		final TextView badeg = (TextView) tabIndicator
				.findViewById(R.id.tv_badge);

		if (TAB_DISHES.equals(tab)) {
			tabIndicator.setBackgroundResource(R.drawable.tab_dishes);
		} else if (TAB_MERCHANT.equals(tab)) {
			tabIndicator.setBackgroundResource(R.drawable.tab_merchant);
		} else if (TAB_MESSAGES.equals(tab)) {
			tabIndicator.setBackgroundResource(R.drawable.tab_message);
			msgBadeg=badeg;
			if(Const.user!=null){
				msgBadeg.setText(""+Const.user.unReadMsgNum);
			}
		} else if (TAB_MINE.equals(tab)) {
			tabIndicator.setBackgroundResource(R.drawable.tab_mine);
		}

		return tabIndicator;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current child under the key that onViewCreated reads back.
		getChildFragmentManager().putFragment(outState, "contentFragment",
				contentFragment);
	}

	/**
	 * 选择主页模块
	 */
	public void selectTab(int index) {
		// Calls made before onViewCreated has built the tab host do nothing.
		if (mTabHost != null) {
			mTabHost.setCurrentTab(index);
		}
	}
}
