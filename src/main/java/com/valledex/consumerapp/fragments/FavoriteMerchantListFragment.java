/*
 * Shows the signed-in user's favourite merchants as a paged list and opens a merchant's detail
 * screen when a row is tapped. Each page is requested from the server with the user id. The reply
 * handler either replaces merchants for page 1 or appends later pages, and merchants backs
 * getCount, getItem and getView. Nothing is requested while no user is signed in.
 */
package com.valledex.consumerapp.fragments;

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
import com.valledex.consumerapp.activities.MerchantDetailActivity;
import com.valledex.sqlite.GetMerchantList;
import com.valledex.sqlite.GetMerchantList.Merchant;
import com.rennorio.Const;
import com.rennorio.base.BaseListFragment;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;

import org.json.JSONException;

public class FavoriteMerchantListFragment extends BaseListFragment implements
		android.widget.AdapterView.OnItemClickListener {
	/**
	 * Rows for every page loaded so far, in server order; cleared only when a page 1 reply
	 * arrives.
	 */
	private ArrayList<Merchant> merchants = new ArrayList<Merchant>();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView.setOnItemClickListener(this);
		// Loads the first batch as soon as the list view exists; the click listener is set just
		// before it.
		getCurPageData();
	}

	@Override
	protected void getCurPageData() {
		// With no signed-in user this does nothing and the list stays empty; the fixed 1 argument
		// and the false flag are passed as they stand.
		if (Const.userData != null)
			doPostRequest(PckData.getFavoritesList(Const.userData.detail.userId,1,getPageNo(), pageSize),
					NetEvent.GetFavoritesList, false);
	}

	@Override
	public void onRequestFailer(RequestResult requestResult)
			throws JSONException {
		super.onRequestFailer(requestResult);
		// Stops the pull-to-refresh spinner; the page counter is left unchanged here.
		mListView.onRefreshComplete();
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult)
			throws JSONException {
		super.onRequestSuccess(requestResult);
		GetMerchantList list = Const.fromJson(requestResult.responseString,
				GetMerchantList.class);
		setPages(list.pages);
		// Page 1 is a fresh load, so scroll to the top and drop old rows before appending. For
		// example, with 10 rows held, a page 2 reply of 10 grows the list to 20, while a page 1
		// reply of 10 leaves exactly 10.
		if (getPageNo() == 1) {
			mListView.getRefreshableView().smoothScrollToPosition(0);
			merchants.clear();
		}
		merchants.addAll(list.detail.dataList);
		notifyDataSetChanged();
		mListView.onRefreshComplete();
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
		ViewHolder holder = null;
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
		// The clicked position is one ahead of the data index, so list position 1 opens
		// merchants[0].
		Merchant d = getItem(position - 1);
		Intent i = new Intent(getActivity(), MerchantDetailActivity.class);
		i.putExtra("fsd.merchant_id", d.merchantId);
		i.putExtra("fsd.merchant", d);
		startActivity(i);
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
			// Distance and the detail button are hidden in this list, so a favourite row is opened
			// only through the item click.
			distance.setVisibility(View.GONE);
			btnDetail = (ImageButton) convertView.findViewById(R.id.btn_detail);
			btnDetail.setVisibility(View.GONE);
		}

		public void setData(Merchant d) {
			loadWebImage(d.image, img);
			merchantName.setText(d.merchantName);
			stars.setRating(d.stars);
			// One decimal place, so an average spend of 28.46 shows as 人均 ￥28.5.
			avgCost.setText(String.format("人均 ￥%.1f", d.averageSpend));
			comment.setText("口味:" + d.taste + " 服务:" + d.service + " 环境:"
					+ d.environment);
			businessHours.setText("营业时间:" + (d.hours == null ? "" : d.hours));
		}
	}
}
