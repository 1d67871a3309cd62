/*
 * Shows a paged list of dishes filtered by the shared service location, the current coordinates
 * and DishesFragment's sort flags. getCurPageData posts the request for the current page;
 * onRequestSuccess clears the rows on page 1 and appends otherwise, and onRequestFailer steps the
 * page counter back. A refresh_dishes_list broadcast, sent when the sort changes, resets the page
 * counter and reloads. The fragment itself serves as the adapter through getCount, getItem and
 * getView.
 */
package com.valledex.consumerapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.consumerapp.activities.DishesDetailActivity;
import com.valledex.sqlite.GetDishesList;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseListFragment;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;

import org.json.JSONException;

public class DishesListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Registered in onViewCreated and unregistered in onDestroyView, so it only reacts while the
	 * view exists.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sets the page counter to 0 and requests the current page again with the new sort
			// flags.
			setPageNo(0);
			getCurPageData();
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView.setOnItemClickListener(this);
		onPullDownToRefresh(null);
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("fsd.action.refresh_dishes_list"));
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(refreshReceiver);
	}
	
	@Override
	protected void getCurPageData() {
		// Every filter is read from static state at call time, so a new sort or location takes
		// effect on the next request; the last argument is true only for page 0 or 1.
		doPostRequest(PckData.getDishesList(Const.ServiceLocation.cityId, Const.ServiceLocation.disId,
				Const.ServiceLocation.regionId, Const.locationData.latitude, Const.locationData.longitude, 
				DishesFragment.positionSeq, DishesFragment.assessSeq,
				getPageNo(), pageSize), NetEvent.GetDishesList, getPageNo() <= 1);
	}
	
	
	/**
	 * Rows of all pages loaded so far, in response order.
	 */
	private ArrayList<GetDishesList.Dishes> dishes = new ArrayList<GetDishesList.Dishes>();
	@Override
	public int getCount() {
		return dishes.size();
	}

	@Override
	public GetDishesList.Dishes getItem(int position) {
		return dishes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are recycled: a new view gets a ViewHolder in its tag, a reused one reads it back,
		// and setData overwrites every field.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_dishes, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setData(getItem(position));
		return convertView;
	}
	
	public class ViewHolder {
		ImageView img;
		RatingBar stars;
		TextView dishesName;
		TextView price;
		TextView material;
		TextView sales;
		TextView distance;
		
		public ViewHolder(View convertView) {
			img = (ImageView) convertView.findViewById(R.id.iv_image);
			stars = (RatingBar) convertView.findViewById(R.id.rb_stars);
			dishesName = (TextView) convertView.findViewById(R.id.tv_name);
			price = (TextView) convertView.findViewById(R.id.tv_price);
			material = (TextView) convertView.findViewById(R.id.tv_material);
			sales = (TextView) convertView.findViewById(R.id.tv_sales);
			distance = (TextView) convertView.findViewById(R.id.tv_distance);
			
		}
		
		public void setData(GetDishesList.Dishes d) {
			loadWebImage(d.image, img);
			dishesName.setText(d.dishesName);
			stars.setRating(d.stars);
			price.setText("￥" + d.price());
			// A null description shows just the prefix.
			material.setText("描述:" + (d.material == null ? "" : d.material));
			sales.setText("有" + d.sales + "人吃过");
			distance.setText("" + Utils.formatDistance(d.distance));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions run one ahead of the adapter's, so a tap on position 1 opens dishes[0].
		GetDishesList.Dishes d = getItem(position -1);
		Intent i = new Intent(getActivity(), DishesDetailActivity.class);
		i.putExtra("fsd.dishes_id", d.dishesId);
		i.putExtra("fsd.dishes", d);
		startActivity(i);
	}
	
	@Override
	public void onRequestFailer(RequestResult requestResult)
			throws JSONException {
		super.onRequestFailer(requestResult);
		// Undoes the page step of the failed request: a failed page 3 leaves the counter at 2.
		setPageNo(getPageNo() - 1);
		mListView.onRefreshComplete();
	}
	
	@Override
	public void onRequestSuccess(RequestResult requestResult)
			throws JSONException {
		super.onRequestSuccess(requestResult);
		GetDishesList list = Const.fromJson(requestResult.responseString, GetDishesList.class);
		setPages(list.pages);
		// Page 1 replaces the rows and scrolls to the top; later pages append.
		if(getPageNo() == 1){
			mListView.getRefreshableView().smoothScrollToPosition(0);
			dishes.clear();
		}
		dishes.addAll(list.detail.dataList);
		notifyDataSetChanged();
		mListView.onRefreshComplete();
	}
}
