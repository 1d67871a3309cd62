/*
 * Builds a suggested menu for a chosen number of servings and hands it to the hosting
 * OrderingActivity. A seek bar picks the serving count. getData posts a smart-menu request with
 * the activity's merchantId and that count, and onRequestSuccess replaces dishesData with the
 * returned list and refreshes the list view. Tapping next copies the dishes into the activity's
 * orderDishes map and asks the activity to save the order. The host must be an OrderingActivity,
 * because getActivity() is cast to that type.
 */
package com.valledex.consumerapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.consumerapp.activities.DishesDetailActivity;
import com.valledex.consumerapp.activities.OrderingActivity;
import com.valledex.sqlite.GetDishesList;
import com.valledex.sqlite.SmartMenu;
import com.rennorio.Const;
import com.rennorio.base.BaseFragment;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;

public class SmartOrderFragment extends BaseFragment implements View.OnClickListener, SeekBar
        .OnSeekBarChangeListener {

    private Button mBtnAnotherOrder;
    private Button mBtnNext;
    private Button mBtnOtherOrders;
    private TextView mMealsNum;
    private SeekBar mMealsSeekBar;
    private ListView mDishesList;
    private DishesAdapter mAdapter;


    /**
     * This is the backing list for DishesAdapter; it is refilled in place so the adapter keeps
     * reading the same object.
     */
    private ArrayList<GetDishesList.Dishes> dishesData = new ArrayList<GetDishesList.Dishes>();

    @Override
    public View setContenView(LayoutInflater inflater) {
        showNavigationBar(false);

        return inflater.inflate(R.layout.fr_smart_order, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBtnAnotherOrder = (Button) view.findViewById(R.id.btn_anotherOrder);
        mBtnNext = (Button) view.findViewById(R.id.btn_next);
        mBtnOtherOrders = (Button) view.findViewById(R.id.btn_otherOrders);

        mBtnAnotherOrder.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        mBtnOtherOrders.setOnClickListener(this);


        // mMealsNum must be looked up before the listener is attached and the progress is set,
        // because setProgress calls onProgressChanged, which writes to this view.
        mMealsNum = (TextView) view.findViewById(R.id.tv_mealsNum);
        mMealsSeekBar = (SeekBar) view.findViewById(R.id.sb_mealsNum);
        mMealsSeekBar.setOnSeekBarChangeListener(this);
        mMealsSeekBar.setMax(199);

        // The initial value 40 gives (40 + 10) / 10 = 5 servings, and through onProgressChanged it
        // also fills in the label.
        mMealsSeekBar.setProgress(40);


        mDishesList = (ListView) view.findViewById(R.id.lv_dishes);
        mAdapter = new DishesAdapter();
        mDishesList.setAdapter(mAdapter);
        // The first request runs only after the seek bar is set up, because getMealsNum reads its
        // progress.
        getData();
    }

    /**
     * This returns the activity's own map rather than a copy, so changes made here are seen by
     * OrderingActivity.
     */
    private LinkedHashMap<String, GetDishesList.Dishes> getOrderDishes() {
        return ((OrderingActivity) getActivity()).orderDishes;
    }

    private void getData() {
        doPostRequest(PckData.smartMenu(((OrderingActivity) getActivity()).merchantId,
                getMealsNum()), NetEvent.SmartMenu);
    }

    @Override
    public void onRequestSuccess(RequestResult requestResult) throws JSONException {
        super.onRequestSuccess(requestResult);

        // The whole list is replaced by the new menu, so asking for another menu discards the
        // previous one instead of appending to it.
        SmartMenu order = Const.fromJson(requestResult.responseString, SmartMenu.class);
        dishesData.clear();
        dishesData.addAll(order.detail.dataList);
        mAdapter.notifyDataSetChanged();
    }

    // Seek bar progress 0..199 maps to 1..20 servings
    public int getMealsNum() {
        // Integer division rounds down: progress 89 gives 99 / 10 = 9 servings, while 90 gives 10.
        return (mMealsSeekBar.getProgress() + 10) / 10;
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnAnotherOrder) {
            // Requests a fresh menu using the current serving count.
            getData();
        } else if (v == mBtnNext) {
            if (dishesData.size() > 0) {
                // The activity's selection is cleared first so that only this menu is ordered.
                // Keys are dishesId, so a repeated id keeps the later dish, and the LinkedHashMap
                // keeps the list's order.
                getOrderDishes().clear();
                for (GetDishesList.Dishes d : dishesData) {
                    getOrderDishes().put(d.dishesId, d);
                }
                ((OrderingActivity) getActivity()).performSaveOrder(getMealsNum());
            } else {
                // This branch covers a menu that is empty or has not loaded yet.
                showToast("当前菜单为空，请重试");
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The count is recomputed from the bar instead of the progress argument, and both give the
        // same result.
        mMealsNum.setText("智能点菜:" + getMealsNum() + "人份");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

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
            // Recycled rows are reused through their ViewHolder tag, so findViewById runs only
            // when a row is first inflated.
            ViewHolder holer;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_smart_order, null);
                holer = new ViewHolder(convertView);
                convertView.setTag(holer);
            } else {
                holer = (ViewHolder) convertView.getTag();
            }
            holer.setData(getItem(position));
            return convertView;
        }
    }

    /**
     * Binds one row and opens the dish detail screen when the row's image is tapped.
     */
    public class ViewHolder implements View.OnClickListener {
        private ImageView image;
        private TextView name;
        private TextView price;

        private TextView num;

        public ViewHolder(View convertView) {
            image = (ImageView) convertView.findViewById(R.id.iv_image);
            name = (TextView) convertView.findViewById(R.id.tv_name);
            price = (TextView) convertView.findViewById(R.id.tv_price);
            num = (TextView) convertView.findViewById(R.id.tv_num);
            image.setOnClickListener(this);
        }

        public void setData(GetDishesList.Dishes d) {
            loadWebImage(d.image, image);
            name.setText(d.dishesName);
            price.setText("￥" + d.price());

            num.setText("x" + d.number);

            // Rows are recycled, so the dish currently bound to the row is stored on the image
            // view, where the click handler reads it back.
            image.setTag(d);
        }

        @Override
        public void onClick(View v) {
            if (v == image) {
                GetDishesList.Dishes d = (GetDishesList.Dishes) image.getTag();
                Intent i = new Intent(getActivity(), DishesDetailActivity.class);
                // Sends the id, the whole dish, and a true flag under fsd.dishes_hide_order; these
                // keys must match the ones DishesDetailActivity reads.
                i.putExtra("fsd.dishes_id", d.dishesId);
                i.putExtra("fsd.dishes", d);
                i.putExtra("fsd.dishes_hide_order", true);
                startActivity(i);
            }
        }
    }
}
