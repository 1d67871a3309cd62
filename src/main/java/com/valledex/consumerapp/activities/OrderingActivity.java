/*
 * Builds an order for one merchant from dishes chosen on three tabs, held in orderDishes keyed by
 * dish id. The screen starts in one of two modes. If an existing order is passed in, that order
 * supplies the dishes and merchant details. Otherwise the merchant details come from separate
 * extras. performSaveOrder either returns the edited order to the caller or sends the dishes to
 * SaveOrderActivity, whose result replaces orderDishes. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, closes the screen when the order-saved action arrives.
 */
package com.valledex.consumerapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.GetDishesList;
import com.valledex.sqlite.GetMyOrderList;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OrderingActivity extends BaseActivity implements View.OnClickListener{
	
	/** 全部菜品 Tab */
	public static final String ALL_DISHES = "all_dishes";
	/** 点菜排行 Tab */
	public static final String DISHES_RANKING = "dishes_ranking";
	/** 智能点菜 Tab */
	public static final String SMART_ORDER = "smart_order";
	
	/** 用户保存订单 startActivityForResult 请求码 */
	public static final int SAVE_ORDER = 0x100;
	
	
	private TabHost tab;
	private ImageButton mBtnLocation;
	private ImageButton mBtnPhone;
	
	
	/** 这个可能是修改之前的订单 */
	private GetMyOrderList.Order order;
	
	public String merchantId;
	private String merchantName;
	private String telephone;
	private double latitude;
	private double longitude;
	
	/** 全部菜品和点菜排行两页的已点菜数, 两页互相同步 */
	public TextView mDishesNum1, mDishesNum2;
	
	/** 订单中的详情 */
	public LinkedHashMap<String, GetDishesList.Dishes> orderDishes = new LinkedHashMap<String, GetDishesList.Dishes>();
	
	/** 用餐人数 */
	private int mealsNum;
	/** 订单描述 */
	private String desc;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		
		// A non-null order means edit mode. Its dishes seed orderDishes by dishesId, so a repeated
		// id keeps its first position but the last value put.
		this.order = getIntent().getParcelableExtra("fsd.order");
		if(order != null) {
			for(GetDishesList.Dishes dishes : order.dishesList) {
				orderDishes.put(dishes.dishesId, dishes);
			}
			this.merchantId = order.merchantId;
			this.merchantName = order.merchantName;
			this.telephone = order.telephone;
			this.latitude = order.latitude;
			this.longitude = order.longitude;

		} else {
			// In new-order mode, missing latitude or longitude extras become 0.
			this.merchantId = getIntent().getStringExtra("fsd.merchant_id");
			this.merchantName = getIntent().getStringExtra("fsd.merchant_name");
			this.telephone = getIntent().getStringExtra("fsd.merchant_telephone");
			this.latitude = getIntent().getDoubleExtra("fsd.latitude", 0);
			this.longitude = getIntent().getDoubleExtra("fsd.longitude", 0);
		}
		
		setContentView(R.layout.ac_ordering);
		
		navigationBar.setTitle(this.merchantName);
		
		mBtnLocation = new ImageButton(this);
		mBtnLocation.setImageResource(R.drawable.btn_nav_location);
		mBtnLocation.setBackgroundResource(R.drawable.trans);
		mBtnLocation.setOnClickListener(this);
		// dp2px converts 10 dp to pixels, and the same padding is applied to both nav buttons.
		int padding = dp2px(10);
		mBtnLocation.setPadding(padding, padding, padding, padding);
		
		mBtnPhone = new ImageButton(this);
		mBtnPhone.setImageResource(R.drawable.btn_nav_dial);
		mBtnPhone.setBackgroundResource(R.drawable.trans);
		mBtnPhone.setOnClickListener(this);
		mBtnPhone.setPadding(padding, padding, padding, padding);
		
		LinearLayout buttons = new LinearLayout(this);
		// A width of 0 with weight 1 gives each of the two buttons half the row.
		LinearLayout.LayoutParams lpOfButtons = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpOfButtons.weight = 1;
		
		buttons.addView(mBtnLocation, lpOfButtons);
		buttons.addView(mBtnPhone, lpOfButtons);
		
		navigationBar.setCustomRightNavigationItems(buttons);
		
		// An empty telephone hides the whole button row, so the location button disappears too.
		if(Utils.isStringEmpty(telephone)) {
			//隐藏右侧按钮
			buttons.setVisibility(View.GONE);
		}
		
		
		this.tab = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is found with findViewById rather than
		// hosted by a TabActivity.
		tab.setup();
		// The order of these calls fixes the tab indexes: 0 is all dishes, 1 is ranking, 2 is
		// smart order. onActivityResult relies on index 0.
		tab.addTab(tab.newTabSpec(ALL_DISHES).setIndicator(getIndicatorView("全部菜品")).setContent(R.id.view_all_dishes));	
		tab.addTab(tab.newTabSpec(DISHES_RANKING).setIndicator(getIndicatorView("点菜排行")).setContent(R.id.view_dishes_ranking));
		tab.addTab(tab.newTabSpec(SMART_ORDER).setIndicator(getIndicatorView("智能点菜")).setContent(R.id.view_smart_order));
		
		// 注册： 存储完订单通知本Activity 关闭
		registerReceiver(orderSavedReceiver, new IntentFilter("fsd.action.order_saves"));
	}
	
	@Override
	protected void onDestroy() {
		// Balances the registerReceiver in onCreate. Without it, the receiver would leak after the
		// activity is destroyed.
		unregisterReceiver(orderSavedReceiver);
		super.onDestroy();
	}


	
	/** 创建Tab标签视图 */
	private View getIndicatorView(String title) {
		// Inflated without a parent because the TabHost attaches the view as the tab indicator.
		View view = mLayoutInflater.inflate(R.layout.tab_indicator, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvTitle.setText(title);
		return view;
	}
	
	@Override
	public void onClick(View v) {
		
		if(v == mBtnLocation) {// 定位按钮
			
			Intent intent = new Intent(this, MerchantLocationMapActivity.class);
			intent.putExtra("fsd.latitude", latitude);
			intent.putExtra("fsd.longitude", longitude);
			intent.putExtra("fsd.merchant_name", merchantName);
			startActivity(intent);
				
		} else if(v == mBtnPhone) {// 拨打电话
		
			Utils.dialPhone(this, telephone);
				
		}
		
	}

	
	/** 执行 订单保存*/
	public void performSaveOrder(int mealsNum) {
		
		// In edit mode, each dish still present in orderDishes gets its number copied from the
		// original order entry with the same id. Then every dish is raised to at least 1, so a
		// number of 0 becomes 1.
		if(order != null) {
			// 修改
			// 修改Order之后返回，这里不需要保存
			for(GetDishesList.Dishes d : order.dishesList) { // 旧订单
				
				GetDishesList.Dishes dishes = orderDishes.get(d.dishesId);
				if(dishes != null) dishes.number = d.number;
			}
			for(GetDishesList.Dishes d : orderDishes.values()) d.number = Math.max(1, d.number); // 新点的菜至少一份
			
			// Nothing is saved here. The rebuilt list, in map insertion order, goes back to the
			// caller with RESULT_OK.
			order.dishesList = new ArrayList<GetDishesList.Dishes>(orderDishes.values());
			
			Intent intent = new Intent();
			intent.putExtra("fsd.order", order);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		
		
		// A null Const.userData is treated as logged out. Choosing login only opens LoginActivity,
		// and nothing here resumes the save afterwards.
		if (Const.userData == null) {//未登录
		
			showAlert("未登录", "点菜需要登录哦，现在登录？", "登录", "取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {// 登录
						startActivityQuickly(LoginActivity.class);
					}
				}
			});
			
		} else {
			if(orderDishes.size() <= 0) {
				showToast("您还没有点菜呢！");
			} else {
				Intent intent = new Intent(this, SaveOrderActivity.class);
				intent.putExtra("fsd.merchant_id", merchantId);
				intent.putExtra("fsd.merchant_name", merchantName);
				
				intent.putParcelableArrayListExtra("fsd.order_dishes", new ArrayList<GetDishesList.Dishes>(orderDishes.values()));
				// An argument of 0 or less falls back to the count kept from the last save result.
				// For example, a call with 0 after a result of 4 sends 4. Before any result, the
				// fallback is 0.
				intent.putExtra("fsd.order_meals_num", mealsNum <= 0 ? this.mealsNum : mealsNum);
				// A null description is sent as an empty string.
				intent.putExtra("fsd.order_desc", desc != null ? desc : "");
				
				startActivityForResult(intent, SAVE_ORDER);
			}
		}
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == SAVE_ORDER && resultCode == RESULT_OK) {
			// Keeps the save screen's description and meal count for the next performSaveOrder
			// call. The map is rebuilt from the returned list, so dishes deleted there are dropped
			// and edited numbers are kept.
			desc = data.getStringExtra("fsd.order_desc");
			mealsNum = data.getIntExtra("fsd.order_meals_num", 0);
			orderDishes.clear(); // 保存页改过的数量和删掉的菜
			for(GetDishesList.Dishes d : data.<GetDishesList.Dishes>getParcelableArrayListExtra("fsd.order_dishes")) orderDishes.put(d.dishesId, d);
			
			tab.setCurrentTab(0);// 订单保存了，点菜的应该是完成了，所以直接跳到第一个Tab
		}
	}
	
	/**
	 * Finishes on any intent with the registered action, whatever its extras.
	 */
	private BroadcastReceiver orderSavedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
}
