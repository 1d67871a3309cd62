/*
 * Shows a merchant's top ten dishes and lets the user pick dishes for an order inside
 * OrderingActivity. Picks live in the activity's orderDishes map, keyed by dish id and shared with
 * other screens; each row's check mark is drawn from that map, and a tap on it adds or removes the
 * dish and updates both dish counters. The counter view is handed to the activity as mDishesNum2
 * while the view exists. The next button asks the activity to save the order.
 */
package com.valledex.consumerapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.consumerapp.activities.DishesDetailActivity;
import com.valledex.consumerapp.activities.OrderingActivity;
import com.valledex.sqlite.BaseResponse;
import com.valledex.sqlite.GetDishesList;
import com.rennorio.Const;
import com.rennorio.base.BaseFragment;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;

public class DishesRankingFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private Button mBtnNext;
	private TextView mDishesNum;
	private ListView mDishesList;
	/**
	 * Ranking rows, replaced as a whole by each successful response.
	 */
	private ArrayList<GetDishesList.Dishes> dishesData = new ArrayList<GetDishesList.Dishes>();
	
	private DishesAdapter mDishesAdapter;
	
	@Override
	public View setContenView(LayoutInflater inflater) {
		showNavigationBar(false);
		return inflater.inflate(R.layout.fr_dishes_ranking, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mBtnNext = (Button) view.findViewById(R.id.btn_next);
		mBtnNext.setOnClickListener(this);
		mDishesNum = (TextView) view.findViewById(R.id.tv_dishesNum);
		// Publishes this counter to the activity while the view lives; onDestroyView clears the
		// reference.
		mDishesNum.setText("" + ((OrderingActivity) getActivity()).orderDishes.size());
		((OrderingActivity) getActivity()).mDishesNum2 = mDishesNum;
		
		mDishesList = (ListView) view.findViewById(R.id.lv_rankingList);
		mDishesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mDishesAdapter = new DishesAdapter();
		mDishesList.setAdapter(mDishesAdapter);
		mDishesList.setOnItemClickListener(this);
		
		getData();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((OrderingActivity) getActivity()).mDishesNum2 = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The shared map may have changed while this fragment was paused, so check marks and the
		// count are redrawn from it.
		mDishesAdapter.notifyDataSetChanged();
		mDishesNum.setText("" + getOrderDishes().keySet().size());
	}
	
	/**
	 * Each call reads the map from the current activity, so picks are never copied into this
	 * fragment.
	 */
	private LinkedHashMap<String, GetDishesList.Dishes> getOrderDishes() {
		return ((OrderingActivity) getActivity()).orderDishes;
	}
	
	private void getData() {
		doPostRequest(PckData.getMerchantDishesRanking(((OrderingActivity) getActivity()).merchantId, 0, 10), NetEvent.GetMerchantDishesRanking);
	}
	
	@Override
	public void onRequestSuccess(RequestResult requestResult) throws JSONException {
		super.onRequestSuccess(requestResult);
		GetDishesList list = Const.fromJson(requestResult.responseString, GetDishesList.class);
		// The top ten replace what a former view loaded.
		dishesData.clear();
		dishesData.addAll(list.detail.dataList);
		mDishesAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRequestFailer(RequestResult requestResult) throws JSONException {
		BaseResponse res = Const.fromJson(requestResult.responseString, BaseResponse.class);
		// A response whose result is -1 is dropped silently; an unparsable body or any other
		// result gets the base failure handling.
		if(res == null || res.result != -1){
			super.onRequestFailer(requestResult);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		if (v == mBtnNext) {
			((OrderingActivity) getActivity()).performSaveOrder(-1);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		ViewHolder holer = (ViewHolder) view.getTag();
		// A row tap is routed through the check mark's click, so the dish is picked and the
		// counters follow, as in AllDishesFragment.
		holer.checkMark.performClick();
	}
	
	public class DishesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dishesData.size();
		}

		@Override
		public GetDishesList.Dishes getItem(int position) {
			return dishesData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holer = null;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_all_dishes, null);
				holer = new ViewHolder(convertView);
				convertView.setTag(holer);
			}
			else {
				holer = (ViewHolder) convertView.getTag();
			}
			holer.setData(getItem(position));
			
			// Rank label from the row index: position 0 shows No.1.
			holer.no.setText("No." + (position + 1));
			
			return convertView;
		}
		
	}
	
	/**
	 * Holds a row's views and handles taps on its check mark and image; a row click reaches it
	 * through performClick in onItemClick.
	 */
	public class ViewHolder implements View.OnClickListener {
		
		TextView no;
		private ImageView image;
		private TextView name;
		private TextView price;
		private TextView sales;
		private CheckedTextView checkMark;
		
		public ViewHolder(View convertView) {
			no = (TextView) convertView.findViewById(R.id.tv_no);
			no.setVisibility(View.VISIBLE);
			image = (ImageView) convertView.findViewById(R.id.iv_image);
			name = (TextView) convertView.findViewById(R.id.tv_name);
			price = (TextView) convertView.findViewById(R.id.tv_price);
			sales = (TextView) convertView.findViewById(R.id.tv_sales);
			checkMark = (CheckedTextView) convertView.findViewById(R.id.ct_checkMark);
			checkMark.setOnClickListener(this);
			image.setOnClickListener(this);
		}
		
		public void setData(GetDishesList.Dishes d) {
			loadWebImage(d.image, image);
			name.setText(d.dishesName);
			price.setText("￥" + d.price());
			sales.setText(d.sales + "人吃过");
			// The mark comes from the shared map rather than the list's own choice state, so a
			// recycled row shows its current dish's pick; the tags tie both views to that dish for
			// onClick.
			checkMark.setChecked(getOrderDishes().containsKey(d.dishesId));
			checkMark.setTag(d);
			image.setTag(d);
		}

		@Override
		public void onClick(View v) {
			
			if (v == checkMark) {
				CheckedTextView ct = (CheckedTextView) v;
				GetDishesList.Dishes d = (GetDishesList.Dishes) ct.getTag();
				
				// The map follows the mark after the toggle, and the contains checks stop a repeat
				// add or remove from changing it; e.g. with two dishes picked, checking a third
				// sets both counters to 3.
				ct.toggle();
				boolean isChecked = ct.isChecked();
				
				if (isChecked) {
					if (!getOrderDishes().containsKey(d.dishesId))
						getOrderDishes().put(d.dishesId, d);
				}
				else {
					if (getOrderDishes().containsKey(d.dishesId))
						getOrderDishes().remove(d.dishesId);
				}
				mDishesNum.setText("" + getOrderDishes().keySet().size());
				((OrderingActivity) getActivity()).mDishesNum1.setText(mDishesNum.getText());
			}
			else if (v == image) {
				// The image opens the dish detail instead of toggling the pick.
				GetDishesList.Dishes d = (GetDishesList.Dishes) image.getTag();
				Intent i = new Intent(getActivity(), DishesDetailActivity.class);
				i.putExtra("fsd.dishes_id", d.dishesId);
				i.putExtra("fsd.dishes", d);
				i.putExtra("fsd.dishes_hide_order", true);
				startActivity(i);
			}
		}
		
	}
}
