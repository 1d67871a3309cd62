/*
 * Shows the merchants for the current city, district and region as a paged list, sorted by the
 * values MerchantFragment holds in its statics. Each request reads location and sort from shared
 * static state at call time. The reply replaces the rows for page 1 or appends later pages. A
 * broadcast receiver, live from view creation to view destruction, reloads on sort changes.
 * Tapping a row opens ordering, and the row's detail button opens the merchant detail screen.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.consumerapp.activities.MerchantDetailActivity;
import com.valledex.consumerapp.activities.OrderingActivity;
import com.valledex.sqlite.GetMerchantList;
import com.valledex.sqlite.GetMerchantList.Merchant;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseListFragment;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;

import org.json.JSONException;

public class MerchantListFragment extends BaseListFragment implements
		android.widget.AdapterView.OnItemClickListener {
	/**
	 * Backing data for the adapter methods; holds every page loaded so far.
	 */
	private ArrayList<Merchant> merchants = new ArrayList<Merchant>();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView.setOnItemClickListener(this);
		// Starts the first load through the same path as a pull-down refresh.
		onPullDownToRefresh(null);
		// Registered per view and removed in onDestroyView, so each recreated view registers once
		// and no receiver outlives its view.
		getActivity().registerReceiver(refreshReceiver,
				new IntentFilter("fsd.action.refresh_merchant_list"));
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Resets the page counter to 0 and requests again, with sort and location read fresh
			// from the statics.
			setPageNo(0);
			getCurPageData();
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(refreshReceiver);
	}

	@Override
	public int getCount() {
		return merchants.size();
	}

	@Override
	public Merchant getItem(int position) {
		return merchants.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater
					.inflate(R.layout.item_merchant, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setData(getItem(position));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is shifted by one: list position 1 is merchants[0].
		Merchant merchant = getItem(position - 1);
		// A row tap goes to ordering and passes the id, the name and the whole merchant; the
		// detail screen is reached only through the row's button.
		Intent i = new Intent(getActivity(), OrderingActivity.class);
		i.putExtra("fsd.merchant_id", merchant.merchantId);
		i.putExtra("fsd.merchant_name", merchant.merchantName);
		i.putExtra("fsd.merchant", merchant);
		startActivity(i);
	}

	@Override
	protected void getCurPageData() {
		// City, district, region, coordinates and both sort flags are read at call time, so
		// changes made elsewhere apply to the next request. The last argument is true only when
		// the page number is 1 or less.
		doPostRequest(PckData.getMerchantList(Const.ServiceLocation.cityId,
				Const.ServiceLocation.disId, Const.ServiceLocation.regionId,
				Const.locationData.latitude, Const.locationData.longitude,
				MerchantFragment.positionSeq, MerchantFragment.assessSeq,
				getPageNo(), pageSize), NetEvent.GetMerchantList,
				getPageNo() <= 1);
	}

	@Override
	public void onRequestFailer(RequestResult requestResult)
			throws JSONException {
		super.onRequestFailer(requestResult);
		// Steps the counter back to the last page that loaded; for example, a failed page 3 leaves
		// it at 2.
		setPageNo(getPageNo() - 1);
		mListView.onRefreshComplete();
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult)
			throws JSONException {
		super.onRequestSuccess(requestResult);
		GetMerchantList list = Const.fromJson(requestResult.responseString,
				GetMerchantList.class);
		setPages(list.pages);
		// Page 1 is a fresh load: scroll to the top and drop old rows. Later pages append.
		if (getPageNo() == 1) {
			mListView.getRefreshableView().smoothScrollToPosition(0);
			merchants.clear();
		}
		mListView.onRefreshComplete();
		merchants.addAll(list.detail.dataList);
		notifyDataSetChanged();
	}

	public class ViewHolder {
		ImageView img;
		RatingBar stars;
		TextView merchantName;
		TextView avgCost;
		TextView comment;
		TextView businessHours;
		TextView distance;
		ImageButton btnDetail;

		public ViewHolder(View convertView) {
			img = (ImageView) convertView.findViewById(R.id.iv_image);
			stars = (RatingBar) convertView.findViewById(R.id.rb_stars);
			merchantName = (TextView) convertView.findViewById(R.id.tv_name);
			avgCost = (TextView) convertView.findViewById(R.id.tv_avgCost);
			comment = (TextView) convertView.findViewById(R.id.tv_comment);
			businessHours = (TextView) convertView
					.findViewById(R.id.tv_businessHours);
			distance = (TextView) convertView.findViewById(R.id.tv_distance);
			btnDetail = (ImageButton) convertView.findViewById(R.id.btn_detail);
			// One listener per holder reads the merchant from the button's tag, which setData
			// refreshes on every bind, so a recycled row opens the merchant it currently shows.
			btnDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Merchant d = (Merchant) v.getTag();
					Intent i = new Intent(getActivity(),
							MerchantDetailActivity.class);
					i.putExtra("fsd.merchant_id", d.merchantId);
					i.putExtra("fsd.merchant", d);
					startActivity(i);
				}
			});
		}

		public void setData(Merchant d) {
			loadWebImage(d.image, img);
			merchantName.setText(d.merchantName);
			stars.setRating(d.stars);
			avgCost.setText(String.format("人均 ￥%.1f", d.averageSpend));
			comment.setText("口味:" + d.taste + " 服务:" + d.service + " 环境:"
					+ d.environment);
			businessHours.setText("营业时间:" + (d.hours == null ? "" : d.hours));
			// Unlike the favourites list, distance is shown here, formatted by
			// Utils.formatDistance.
			distance.setText("" + Utils.formatDistance(d.distance));
			btnDetail.setTag(d);
		}
	}
}
