/*
 * Shows a paged list of merchants found for a search keyword passed in the launching Intent, and
 * opens a merchant's detail screen when a row is tapped. onCreate reads the keyword and asks for
 * the current page, and the base list's paging calls getCurPageData for later pages. The success
 * callback parses each response into the merchants list that the adapter methods read. Page 1
 * replaces the list, later pages append to it, and a failed request steps the page number back.
 */
package com.valledex.consumerapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.GetMerchantList;
import com.rennorio.Const;
import com.rennorio.base.BaseListActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;

import org.json.JSONException;

public class MerchantSearchResultActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Backing data for getCount, getItem and getView; it is cleared only when page 1 arrives.
	 */
	private ArrayList<GetMerchantList.Merchant> merchants = new ArrayList<GetMerchantList.Merchant>();
	private String keyword = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pull_refresh_list);
		// The keyword must be set before getCurPageData runs, because that method sends nothing
		// while it is null, which leaves the list empty.
		keyword = getIntent().getStringExtra("fsd.search.keyword");
		setTitle(keyword);
		mListView.setOnItemClickListener(this);
		getCurPageData();
	}
	
	@Override
	protected void getCurPageData() {
		if(keyword != null){
			doPostRequest(PckData.search(keyword, 0, getPageNo(),pageSize), NetEvent.Search,false);
		}
	}

	@Override
	public int getCount() {
		return merchants.size();
	}

	@Override
	public GetMerchantList.Merchant getItem(int position) {
		return merchants.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = mLayoutInflater.inflate(R.layout.item_merchant, null);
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
		// The click position runs one ahead of the merchants index, so position 1 opens
		// merchants.get(0).
		GetMerchantList.Merchant d = getItem(position-1);
		Intent i = new Intent(this,MerchantDetailActivity.class);
		i.putExtra("fsd.merchant_id", d.merchantId);
		i.putExtra("fsd.merchant", d);
		startActivity(i);
	}
	
	public class ViewHolder{
		
		ImageView img;
		RatingBar stars;
		TextView merchantName,avgCost,comment,businessHours,distance;
		ImageButton btnDetail;
		
		public ViewHolder(View convertView){
			img = (ImageView)convertView.findViewById(R.id.iv_image);
			stars = (RatingBar)convertView.findViewById(R.id.rb_stars);
			merchantName = (TextView)convertView.findViewById(R.id.tv_name);
			avgCost = (TextView)convertView.findViewById(R.id.tv_avgCost);
			comment = (TextView)convertView.findViewById(R.id.tv_comment);
			businessHours = (TextView)convertView.findViewById(R.id.tv_businessHours);
			distance = (TextView)convertView.findViewById(R.id.tv_distance);
			// Distance and the detail button are hidden once, when the row is built; setData never
			// shows them again, so recycled rows stay hidden too.
			distance.setVisibility(View.GONE);
			btnDetail = (ImageButton)convertView.findViewById(R.id.btn_detail);
			btnDetail.setVisibility(View.GONE);
		}
		
		public void setData(GetMerchantList.Merchant d){
			loadWebImage(d.image, img);
			merchantName.setText(d.merchantName);
			stars.setRating(d.stars);
			// One decimal place, e.g. an averageSpend of 35 shows as "人均 ￥35.0".
			avgCost.setText(String.format("人均 ￥%.1f", d.averageSpend));
			comment.setText("口味:" + d.taste
					+ " 服务:" + d.service
					+ " 环境:" + d.environment);
			businessHours.setText("营业时间:" + (d.hours == null ? "" : d.hours));
		}
	}

	@Override
	public void onRequestFailer(RequestResult requestResult) throws JSONException {
		super.onRequestFailer(requestResult);
		// Moves the page number back by one, e.g. from 3 to 2, and ends the refresh state so the
		// list can be pulled again.
		setPageNo(getPageNo()-1);
		mListView.onRefreshComplete();
	}
	@Override
	public void onRequestSuccess(RequestResult requestResult)throws JSONException {
		super.onRequestSuccess(requestResult);
		GetMerchantList list = Const.fromJson(requestResult.responseString, GetMerchantList.class);
		setPages(list.pages);
		// Page 1 means a fresh load: scroll to the top and drop the old rows before appending; any
		// other page is added after the existing rows.
		if(getPageNo() == 1){
			mListView.getRefreshableView().smoothScrollToPosition(0);
			merchants.clear();
		}
		mListView.onRefreshComplete();
		merchants.addAll(list.detail.dataList);
		notifyDataSetChanged();
	}
}
