/*
 * Runs a paged dish search for the keyword passed in the intent and shows the results in a
 * pull-to-refresh list. The activity is also the list adapter, backed by the dishes array.
 * BaseListActivity triggers getCurPageData and tracks the page number. A successful response
 * starting at page 1 replaces the list; later pages append. A failed response steps the page
 * number back. Tapping a row opens DishesDetailActivity with that dish's id and the dish itself.
 */
package com.valledex.consumerapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.GetDishesList;
import com.rennorio.Const;
import com.rennorio.base.BaseListActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;

import org.json.JSONException;

public class DishesSearchResultActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
	private ArrayList<GetDishesList.Dishes> dishes = new ArrayList<GetDishesList.Dishes>();
	private String keyword = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pull_refresh_list);
		keyword = getIntent().getStringExtra("fsd.search.keyword");
		// The keyword doubles as the screen title.
		setTitle(keyword);
		mListView.setOnItemClickListener(this);

		getCurPageData();
	}

	@Override
	protected void getCurPageData() {
		// Without a keyword no request is sent, so the list stays empty.
		if (keyword != null) {
			doPostRequest(PckData.search(keyword, 1, getPageNo(), pageSize), NetEvent.Search, false);
		}
	}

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
		// Row ids are just positions, as rows carry no stable id here.
		return position;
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
			// Distance is hidden in every search row, though item_dishes has a view for it.
			distance.setVisibility(View.GONE);
		}

		public void setData(GetDishesList.Dishes d) {
			loadWebImage(d.image, img);
			dishesName.setText(d.dishesName);
			stars.setRating(d.stars);
			price.setText("￥" + d.price());
			material.setText("描述:" + (d.material == null ? "" : d.material));
			sales.setText("有" + d.sales + "人吃过");
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated once, and their holder is stored in the tag for reuse when the list
		// recycles the view.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_dishes, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setData(getItem(position));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Click positions are one ahead of the data index, so tapping the first dish (position 1)
		// reads dishes.get(0).
		GetDishesList.Dishes d = getItem(position - 1);
		Intent i = new Intent(this, DishesDetailActivity.class);
		i.putExtra("fsd.dishes_id", d.dishesId);
		// The whole dish is passed too, so the detail screen can show a preview.
		i.putExtra("fsd.dishes", d);
		startActivity(i);
	}

	@Override
	public void onRequestFailer(RequestResult requestResult) throws JSONException {
		super.onRequestFailer(requestResult);
		// Steps the page number back, so a failed page 3 leaves it at 2.
		setPageNo(getPageNo() - 1);
		mListView.onRefreshComplete();
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult) throws JSONException {
		super.onRequestSuccess(requestResult);
		GetDishesList d = Const.fromJson(requestResult.responseString, GetDishesList.class);
		setPages(d.pages);
		// Page 1 means a fresh search or refresh, so the list scrolls to the top and the old
		// results are cleared before the new page is appended.
		if (getPageNo() == 1) {
			mListView.getRefreshableView().smoothScrollToPosition(0);
			dishes.clear();
		}
		mListView.onRefreshComplete();
		dishes.addAll(d.detail.dataList);
		notifyDataSetChanged();
	}
}
