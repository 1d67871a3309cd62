/*
 * Lists the logged-in user's orders page by page and sends a tapped order either to a comment
 * screen or to an order detail screen, both started for a result. The tapped index is kept in
 * curSelectPosion so that onActivityResult can update that row in place or reload from the first
 * page. onRequestSuccess replaces the list for page 0 or 1 and appends otherwise, while
 * onRequestFailer steps the page number back.
 */
package com.valledex.consumerapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.GetMyOrderList;
import com.rennorio.Const;
import com.rennorio.base.BaseListActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;

import org.json.JSONException;

public class MyOrdersActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Request codes that tell onActivityResult which screen is returning.
	 */
	public static final int REQUEST_ORDER_DETAIL = 0x100,REQUEST_COMMENT = 0x200;

	private ArrayList<GetMyOrderList.Order> orders = new ArrayList<GetMyOrderList.Order>();
	/**
	 * Index into orders of the last tapped row; it stays -1 until a row is tapped.
	 */
	private int curSelectPosion = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pull_refresh_list);
		setTitle(R.string.my_orders);
		mListView.setOnItemClickListener(this);
		mListView.setBackgroundColor(0xfff9f9f9);
		mListView.getRefreshableView().setDividerHeight(0);
		mListView.getRefreshableView().setSelector(getResources().getDrawable(R.color.trans));
		getCurPageData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void getCurPageData() {
		if(Const.userData != null){
			// No request is made when no user is logged in; the last argument is true only for
			// page 0 or 1.
			doPostRequest(PckData.getMyOrderList(Const.userData.detail.userId,getPageNo(),pageSize), NetEvent.GetMyOrderList,getPageNo()<=1);
		}
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public GetMyOrderList.Order getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = mLayoutInflater.inflate(R.layout.item_order, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.setData(getItem(position));
		return convertView;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Click positions run one ahead of orders indices. Status 5 sends the order to the comment
		// screen; any other status sends it to the detail screen with the order parcelled in.
		GetMyOrderList.Order order = getItem(position-1);
		curSelectPosion = position-1;
		if(order.orderstatus == 5){
			Intent i = new Intent(this,CommentActivity.class);
			i.putExtra("fsd.merchant_id", order.merchantId);
			i.putExtra("fsd.order_id", order.orderId);
			startActivityForResult(i, REQUEST_COMMENT);
		}else{
			Intent i = new Intent(this,OrderDetailActivity.class);
			i.putExtra("fsd.parcelable_order", order);
			startActivityForResult(i, REQUEST_ORDER_DETAIL);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_ORDER_DETAIL && resultCode == RESULT_OK){
			GetMyOrderList.Order o = data.getParcelableExtra("fsd.order");
			// Reload from page 0 when no order comes back or when it has status 1. Otherwise
			// reload only if the status changed: stored 2 with returned 2 keeps the list, while
			// returned 3 reloads it.
			boolean needrefresh = !(o != null && o.orderstatus != 1);
			if(o != null && o.orderstatus != 1){
				GetMyOrderList.Order order = getItem(curSelectPosion);
				needrefresh = (order.orderstatus != o.orderstatus);
			}
			if(needrefresh){
				setPageNo(0);
				getCurPageData();
			}
		}
		if(requestCode == REQUEST_COMMENT && resultCode == RESULT_OK){
			try {
				// After a comment is posted, the row is marked status 6 locally without a reload.
				// Any exception, such as an index of -1 or a row gone after a reload, is swallowed
				// and the row is left as it is.
				getItem(curSelectPosion).orderstatus = 6;
				notifyDataSetChanged();				
			} catch (Exception e) {}
		}
	}
	
	public class ViewHolder{
		private TextView createTime,merchantName,dishes,des,status;
		
		public ViewHolder(View convertView){
			createTime = (TextView)convertView.findViewById(R.id.tv_createTime);
			merchantName = (TextView)convertView.findViewById(R.id.tv_merchantName);
			dishes = (TextView)convertView.findViewById(R.id.tv_dishes);
			des = (TextView)convertView.findViewById(R.id.tv_des);
			status = (TextView)convertView.findViewById(R.id.tv_status);
		}
		
		public void setData(GetMyOrderList.Order data){
			createTime.setText("点餐时间 " + (data.orderTime==null?"":data.orderTime));
			merchantName.setText(data.merchantName);
			dishes.setText(data.getDishesString());
			int pn = data.peopleNum;
			int dn = data.dishesNum();
			float tc = data.totalCost();
			// Float division: 4 people, 3 dishes and a total of 120 give
			// "点了4人吃的3个菜共120元，人均30.0元。"; a peopleNum of 0 gives Infinity or NaN rather than an
			// exception.
			float ac = tc/pn;
			des.setText(String.format("点了%d人吃的%d个菜共%.0f元，人均%.1f元。", pn,dn,tc,ac));
			status.setText(data.status());
		}
		
	}

	@Override
	public void onRequestFailer(RequestResult requestResult) throws JSONException {
		super.onRequestFailer(requestResult);
		setPageNo(getPageNo()-1);
		mListView.onRefreshComplete();
	}
	@Override
	public void onRequestSuccess(RequestResult requestResult)throws JSONException {
		super.onRequestSuccess(requestResult);
		
		GetMyOrderList list = Const.fromJson(requestResult.responseString, GetMyOrderList.class);
		
		setPages(list.pages);
		// Page 0 or 1 counts as a fresh load, so the reload started from onActivityResult also
		// clears the old rows before appending.
		if(getPageNo() <= 1){
			mListView.getRefreshableView().smoothScrollToPosition(0);
			orders.clear();
		}
		orders.addAll(list.detail.dataList);
		notifyDataSetChanged();
		mListView.onRefreshComplete();
	}
}
