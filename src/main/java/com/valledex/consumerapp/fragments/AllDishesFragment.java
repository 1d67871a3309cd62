/*
 * Shows a merchant's dishes as two lists, categories on one side and the dishes of the selected
 * category on the other, and lets the user tick dishes into the order map held by
 * OrderingActivity. onViewCreated wires both lists and posts the category request.
 * onRequestSuccess then fills the category adapter and loads the first category's dishes into
 * dishesData, which DishesAdapter reads. Ticking a dish adds or removes it by dishesId in the
 * activity's orderDishes map, then refreshes the count labels and the per-category badges. An
 * empty category list or a failure result of -1 shows an alert whose button finishes the activity.
 */
package com.valledex.consumerapp.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.valledex.sqlite.GetMerchantDishesCategory;
import com.rennorio.Const;
import com.rennorio.base.BaseFragment;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONException;

public class AllDishesFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private Button mBtnSelectComplete;
	private ListView mCategoryList, mDishesList;
	private CategoryAdapter mCategoryAdapter;
	private DishesAdapter mDishesAdapter;
	/**
	 * Dishes of the currently selected category. DishesAdapter reads this list directly, so it is
	 * cleared and refilled in place and each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<GetDishesList.Dishes> dishesData = new ArrayList<GetDishesList.Dishes>();
	/**
	 * Index of the highlighted category. CategoryAdapter.getView compares each row's position with
	 * it to pick the pressed or the normal background.
	 */
	private int curSelectedCategoryPosition = 0;
	private TextView mDishesNum;

	@Override
	public View setContenView(LayoutInflater inflater) {
		showNavigationBar(false);
		return inflater.inflate(R.layout.fr_all_dishes, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mBtnSelectComplete = (Button) view.findViewById(R.id.btn_selectComplete);
		mBtnSelectComplete.setOnClickListener(this);
		mDishesNum = (TextView) view.findViewById(R.id.tv_dishesNum);
		// The count label starts from the activity's current order size and is then stored on the
		// activity as mDishesNum1; onDestroyView sets that field back to null.
		mDishesNum.setText(((OrderingActivity) getActivity()).orderDishes.size() + "");
		((OrderingActivity) getActivity()).mDishesNum1 = mDishesNum;
		mCategoryList = (ListView) view.findViewById(R.id.lv_category);
		mCategoryAdapter = new CategoryAdapter(getActivity(), R.layout.item_dishes_category);
		mCategoryList.setAdapter(mCategoryAdapter);
		mCategoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mCategoryList.setOnItemClickListener(this);

		mDishesList = (ListView) view.findViewById(R.id.lv_dishes);
		mDishesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mDishesAdapter = new DishesAdapter();
		mDishesList.setAdapter(mDishesAdapter);
		mDishesList.setOnItemClickListener(this);
		// The request is sent only after both adapters exist, because the success callback writes
		// into them.
		getData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((OrderingActivity) getActivity()).mDishesNum1 = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-renders checkmarks, badges and the count from the shared orderDishes map, so they
		// match the map's contents at the time of resuming.
		mCategoryAdapter.notifyDataSetChanged();
		mDishesAdapter.notifyDataSetChanged();
		mDishesNum.setText(getOrderDishes().keySet().size() + "");
	}

	private void getData() {
		doPostRequest(PckData.getMerchantDishesCategory(((OrderingActivity) getActivity()).merchantId),
				NetEvent.GetMerchantDishesCategory);
	}

	/**
	 * Returns the activity's map field itself, so puts and removes made through it change the
	 * order directly.
	 */
	private LinkedHashMap<String, GetDishesList.Dishes> getOrderDishes() {
		return ((OrderingActivity) getActivity()).orderDishes;
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult)
			throws JSONException {
		super.onRequestSuccess(requestResult);
		GetMerchantDishesCategory category = Const.fromJson(
				requestResult.responseString, GetMerchantDishesCategory.class);
		// Only a non-null, non-empty category list replaces the shown data; otherwise noDishes
		// ends the screen.
		if (category.detail.dataList != null && category.detail.dataList.size() > 0) {
			mCategoryAdapter.clear();
			mCategoryAdapter.addAll(category.detail.dataList);
			mCategoryAdapter.notifyDataSetChanged();
			dishesData.clear();
			if (category.detail.dataList.size() > 0) {
				// The first category's dishes are shown, and curSelectedCategoryPosition is set
				// back to 0 to match them.
				curSelectedCategoryPosition = 0;
				dishesData.addAll(category.detail.dataList.get(0).dataList);
			}
			mDishesAdapter.notifyDataSetChanged();
		} else {
			noDishes();
		}
	}

	@Override
	public void onRequestFailer(RequestResult requestResult)
			throws JSONException {
		BaseResponse res = Const.fromJson(requestResult.responseString,
				BaseResponse.class);
		// A result of -1 is handled like an empty menu. Any other failure, or a body that parses
		// to null, is passed to the base class's failure handling.
		if (res != null && res.result == -1) {
			noDishes();
		} else {
			super.onRequestFailer(requestResult);
		}
	}
	
	/**
	 * The alert's button handler finishes the hosting activity, so dismissing it leaves the
	 * ordering screen.
	 */
	public void noDishes() {
		showAlert("提示", "菜单正在更新中，尽情期待。", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}

		});
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnSelectComplete) {
			((OrderingActivity) getActivity()).performSaveOrder(-1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mDishesList) {
			// A tap on a dish row is forwarded to that row's checkmark, so row taps and checkmark
			// taps share the single toggle path in DishesViewHolder.onClick.
			DishesViewHolder holer = (DishesViewHolder) view.getTag();
			holer.checkMark.performClick();
		} else if (parent == mCategoryList) {
			GetMerchantDishesCategory.DishesCategory category = mCategoryAdapter
					.getItem(position);
			// For example, tapping category 2 stores the index, redraws the category list so that
			// row 2 gets the pressed background, and replaces dishesData with that category's
			// dishes.
			curSelectedCategoryPosition = position;
			mCategoryAdapter.notifyDataSetChanged();
			dishesData.clear();
			dishesData.addAll(category.dataList);
			mDishesAdapter.notifyDataSetChanged();
		}
	}

	public class CategoryAdapter extends
			ArrayAdapter<GetMerchantDishesCategory.DishesCategory> {
		private int mResourceId;

		public CategoryAdapter(Context context, int resource) {
			super(context, resource);
			mResourceId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mResourceId, null);
				holder = new CategoryViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (CategoryViewHolder) convertView.getTag();
			}
			holder.setData(getItem(position));
			if (position == curSelectedCategoryPosition) {
				convertView.setBackgroundResource(R.drawable.dishes_category_pressed);
			} else {
				convertView.setBackgroundResource(R.drawable.dishes_category_normal);
			}
			return convertView;
		}

		@Override
		public void addAll(
				Collection<? extends GetMerchantDishesCategory.DishesCategory> collection) {
			// Adds the items one at a time through add instead of using the inherited addAll.
			for (GetMerchantDishesCategory.DishesCategory d : collection) {
				add(d);
			}
		}

	}

	public class CategoryViewHolder {
		private TextView badge, title;

		public CategoryViewHolder(View convertView) {
			badge = (TextView) convertView.findViewById(R.id.tv_badge);
			title = (TextView) convertView.findViewById(R.id.tv_title);
		}

		public void setData(GetMerchantDishesCategory.DishesCategory data) {
			title.setText(data.category);
			// The badge counts how many of this category's dishes are keyed in the order. For
			// example, with 3 dishes of which 2 are ordered it shows "2". With none ordered it is
			// INVISIBLE, which still keeps its layout space.
			int r = 0;
			for (GetDishesList.Dishes d : data.dataList) {
				if (getOrderDishes().containsKey(d.dishesId)) {
					r++;
				}
			}
			badge.setText(r + "");
			badge.setVisibility(r > 0 ? View.VISIBLE : View.INVISIBLE);
		}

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
			// The row id is just the position, since the list holds no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DishesViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_all_dishes,
						null);
				holder = new DishesViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (DishesViewHolder) convertView.getTag();
			}
			// Every recycled row is fully rebound, including its tags and checked state, so a
			// reused view never keeps the previous dish.
			holder.setData(getItem(position));
			return convertView;
		}

	}

	public class DishesViewHolder implements View.OnClickListener {
		private ImageView image;
		private TextView name, price, sales;
		private CheckedTextView checkMark;

		public DishesViewHolder(View convertView) {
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
			// The dish is stored as the tag on both the checkmark and the image, so onClick knows
			// which dish the view currently shows.
			checkMark.setTag(d);
			// The checked state comes from the order map, not from the ListView's own
			// multiple-choice state.
			checkMark.setChecked(getOrderDishes().containsKey(d.dishesId));
			image.setTag(d);
		}

		@Override
		public void onClick(View v) {
			if (v == checkMark) {
				CheckedTextView ct = (CheckedTextView) v;
				GetDishesList.Dishes d = (GetDishesList.Dishes) ct.getTag();
				// The checkmark is toggled first and its new state is then read. Checked puts the
				// dish if it is absent, and unchecked removes it if it is present, so the map
				// holds at most one entry per dishesId. For example, two ticks on the same dish
				// leave the map as it was.
				ct.toggle();
				boolean isChecked = ct.isChecked();
				if (isChecked) {
					if (!getOrderDishes().containsKey(d.dishesId)) {
						getOrderDishes().put(d.dishesId, d);
					}
				} else {
					if (getOrderDishes().containsKey(d.dishesId)) {
						getOrderDishes().remove(d.dishesId);
					}
				}
				// Both count labels show the map size. Redrawing the category list afterwards
				// updates the badges.
				mDishesNum.setText(getOrderDishes().keySet().size() + "");
				((OrderingActivity) getActivity()).mDishesNum2.setText(mDishesNum.getText());
				mCategoryAdapter.notifyDataSetChanged();
			} else if (v == image) {
				GetDishesList.Dishes d = (GetDishesList.Dishes) image.getTag();
				// Opens the dish detail screen with the dish id, the dish object and the boolean
				// extra "fsd.dishes_hide_order" set to true.
				Intent i = new Intent(getActivity(), DishesDetailActivity.class);
				i.putExtra("fsd.dishes_id", d.dishesId);
				i.putExtra("fsd.dishes", d);
				i.putExtra("fsd.dishes_hide_order", true);
				startActivity(i);
			}
		}

	}

}
