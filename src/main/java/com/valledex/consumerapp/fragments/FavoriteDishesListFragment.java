/*
 * Shows the signed-in user's favorite dishes as a paged list and opens a dish's detail on tap.
 * getCurPageData posts a favorites request only when user data is present; onRequestSuccess clears
 * the rows on page 1 and appends later pages. The fragment itself is the adapter, with rows built
 * like DishesListFragment's but without the distance field.
 */
package com.valledex.consumerapp.fragments;

import android.content.Intent;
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
import com.rennorio.base.BaseListFragment;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;

import org.json.JSONException;

public class FavoriteDishesListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView.setOnItemClickListener(this);
		// Loads at once, without the pull-down refresh that DishesListFragment starts.
		getCurPageData();
	}

	@Override
	protected void getCurPageData() {
		// With no user data, no request is sent and the list stays empty.
		if (Const.userData != null) {
			doPostRequest(PckData.getFavoritesList(Const.userData.detail.userId, 2, getPageNo(), pageSize),
					NetEvent.GetFavoritesList, false);
		}
	}
	
	@Override
	public void onRequestFailer(RequestResult requestResult)
			throws JSONException {
		super.onRequestFailer(requestResult);
		// Only ends the refresh indicator; the page counter is left as it is.
		mListView.onRefreshComplete();
	}
	
	@Override
	public void onRequestSuccess(RequestResult requestResult)
			throws JSONException {
		super.onRequestSuccess(requestResult);
		GetDishesList list = Const.fromJson(requestResult.responseString, GetDishesList.class);
		setPages(list.pages);
		// Page 1 replaces the rows and scrolls to the top; other pages append.
		if(getPageNo() == 1){
			mListView.getRefreshableView().smoothScrollToPosition(0);
			dishes.clear();
		}
		dishes.addAll(list.detail.dataList);
		notifyDataSetChanged();
		mListView.onRefreshComplete();
	}
	
	/**
	 * Rows of all favorite pages loaded so far.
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
			// Distance is hidden once per new row view, and setData never writes it.
			distance.setVisibility(View.GONE);
			
		}
		
		public void setData(GetDishesList.Dishes d) {
			loadWebImage(d.image, img);
			dishesName.setText(d.dishesName);
			stars.setRating(d.stars);
			price.setText("￥" + d.price());
			// A null description shows just the prefix.
			material.setText("描述:" + (d.material == null ? "" : d.material));
			sales.setText("有" + d.sales + "人吃过");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions run one ahead of the adapter's, so position 1 opens the first favorite.
		GetDishesList.Dishes dishes = getItem(position - 1);
		Intent i = new Intent(getActivity(), DishesDetailActivity.class);
		i.putExtra("fsd.dishes_id", dishes.dishesId);
		i.putExtra("fsd.dishes", dishes);
		startActivity(i);
	}
}
