/*
 * Shows one order passed in by intent and lets the user change its diner count, note and dishes
 * while it is still pending. The order object is the single shared state: the list adapter, the
 * header and footer views and the server requests all read it directly. The field modifyed records
 * unsaved edits and, just before a ChangeOrder request, which step to take once the server
 * confirms: open the dish picker, scan a table QR code to book, or close. Booking sends the
 * scanned code and, on success, marks the order submitted and locks editing.
 */
package com.valledex.consumerapp.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.GetDishesList.Dishes;
import com.valledex.sqlite.GetMyOrderList.Order;
import com.google.zxing.client.android.CaptureActivity;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

public class OrderDetailActivity extends BaseActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private ListView mDishesList;
	private Button mBtnModify, mBtnScanForOrder;
	private Order order;
	private DishesAdapter mAdapter;

	private TextView mStatus, mCreateTime, mMerchantName, mMerchantLocation,
			mMerchantPhoneNum, mTotalInfo, mTextMealsNum;
	private EditText mDesc;
	private SeekBar mMealsSeekBar;
	public static final int FOR_MODIFY = 100;
	public static final int FOR_ORDER = 200;
	public static final int FOR_FINISH = 300;
	/**
	 * 0 means nothing unsaved and 1 means unsaved edits. It is set to FOR_MODIFY, FOR_ORDER or
	 * FOR_FINISH right before modifyOrder so onRequestSuccess knows what follows, and that
	 * ChangeOrder success branch resets it to 0.
	 */
	private int modifyed = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		order = getIntent().getParcelableExtra("fsd.parcelable_order");

		setContentView(R.layout.ac_order_detail);
		setTitle("订单详情");

		mDishesList = (ListView) findViewById(R.id.lv_dishes);
		View header = mLayoutInflater.inflate(R.layout.view_order_detail_header, null);
		mDishesList.addHeaderView(header);
		View footer = mLayoutInflater
				.inflate(R.layout.view_order_detail_footer, null);
		mDishesList.addFooterView(footer);

		// The adapter reads order.dishesList directly, so it is only created when an order was
		// passed; without one, displayData also does nothing.
		if (order != null) {
			mAdapter = new DishesAdapter(this, R.layout.item_order_item);
			mDishesList.setAdapter(mAdapter);
		}

		mDesc = (EditText) footer.findViewById(R.id.et_desc);
		mTextMealsNum = (TextView) footer.findViewById(R.id.tv_mealsNum);
		mMealsSeekBar = (SeekBar) footer.findViewById(R.id.sb_mealsNum);
		mMealsSeekBar.setOnSeekBarChangeListener(this);
		// getMealsNum divides progress by 10, so a max of 209 allows 0 to 20 diners; progress 209
		// gives 20.
		mMealsSeekBar.setMax(209);
		mMealsSeekBar.setProgress(0);

		mBtnModify = (Button) findViewById(R.id.btn_modifyOrder);
		mBtnScanForOrder = (Button) findViewById(R.id.btn_scanForOrder);
		mBtnModify.setOnClickListener(this);
		mBtnScanForOrder.setOnClickListener(this);
		mBtnModify.setVisibility(View.GONE);
		mBtnScanForOrder.setVisibility(View.GONE);
		

		mStatus = (TextView) header.findViewById(R.id.tv_status);
		mCreateTime = (TextView) header.findViewById(R.id.tv_createTime);
		mMerchantName = (TextView) header.findViewById(R.id.tv_merchantName);
		mMerchantLocation = (TextView) header
				.findViewById(R.id.tv_merchantLocation);
		mMerchantPhoneNum = (TextView) header.findViewById(R.id.tv_phoneNum);

		mTotalInfo = (TextView) findViewById(R.id.tv_totalInfo);

		mMerchantLocation.setOnClickListener(this);
		mMerchantPhoneNum.setOnClickListener(this);

		displayData();
	}

	public void displayData() {
		if (order != null) {

			// Stores ten progress steps per diner: 4 diners becomes progress 40, which getMealsNum
			// turns back into 4.
			mMealsSeekBar.setProgress(order.peopleNum * 10);
			mTextMealsNum.setText("就餐人数:" + getMealsNum() + "人");
			mDesc.setText(order.description);
			mStatus.setText("订单状态:" + order.status());
			mCreateTime.setText("点餐时间 "
					+ (order.orderTime == null ? "" : order.orderTime));
			mMerchantName.setText(order.merchantName);
			mMerchantLocation.setText(order.address);
			mMerchantPhoneNum.setText(order.telephone);
			int num = order.dishesNum();
			float cost = order.totalCost();
			mTotalInfo.setText(Utils.totalOrderInfoText(num, cost));
			// The adapter's count comes live from order.dishesList, so this refreshes rows after
			// dishes are added, removed or recounted.
			mAdapter.notifyDataSetChanged();
			
			// Only status 1 (pending) is editable; any other status hides both actions and
			// disables the inputs, and ViewHolder.setData applies the same check to the per-dish
			// buttons.
			if(order.orderstatus == 1){
				// 待下单（未提交可以修改）
				mBtnModify.setVisibility(View.VISIBLE);
				mBtnScanForOrder.setVisibility(View.VISIBLE);
				mMealsSeekBar.setEnabled(true);
				mDesc.setEnabled(true);
			}else{
				// 已提交
				mBtnModify.setVisibility(View.GONE);
				mBtnScanForOrder.setVisibility(View.GONE);
				mMealsSeekBar.setEnabled(false);
				mDesc.setEnabled(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnModify) {
			int meals = getMealsNum();
			Utils.hideKeyBoard(mDesc);
			String desc = mDesc.getText().toString().trim();
			if(meals <= 0){
				showToast("请选择就餐人数！");
			}else{
				// Normalizes a null note so the trim and equals comparison below cannot fail.
				if(order.description == null)
					order.description = "";
				// Copies changed inputs into the order; modifyed may already be 1 from dish edits,
				// in which case a save still happens.
				if(meals!=order.peopleNum || !desc.equals(order.description.trim())){
					modifyed = 1;
					order.peopleNum = meals;
					order.description = desc;
				}
				// Unsaved changes are sent first and the dish picker opens from onRequestSuccess;
				// otherwise it opens at once.
				if(modifyed!=0){
					modifyed = FOR_MODIFY;
					modifyOrder();
				}else{
					choiceDishes();
				}
			}
		} else if (v == mBtnScanForOrder) {
			
			int meals = getMealsNum();
			if(meals <= 0){
				showToast("请选择就餐人数！");
			}else{
				Utils.hideKeyBoard(mDesc);
				String desc = mDesc.getText().toString().trim();
				if(order.description == null)
					order.description = "";
				if(meals != order.peopleNum || !desc.equals(order.description.trim())){
					modifyed = 1;
					order.peopleNum = meals;
					order.description = desc;
				}
				// Same pattern as the modify button, but the step after saving is the QR scan.
				if(modifyed!=0){
					modifyed = FOR_ORDER;
					modifyOrder();
				}else{
					scanQRCode();
				}
			}
		} else if (v == mMerchantPhoneNum) {
			Utils.dialPhone(this, mMerchantPhoneNum.getText().toString());
		} else if (v == mMerchantLocation){
			Intent i = new Intent(this, MerchantLocationMapActivity.class);
			i.putExtra("fsd.latitude", order.latitude);
			i.putExtra("fsd.longitude", order.longitude);
			i.putExtra("fsd.merchant_name", order.merchantName);
			startActivity(i);
		}
	}

	/**
	 * The two lists are filled in the same order, so index i of each describes the same dish.
	 */
	private void modifyOrder(){
		List<String> dishesIdList = new ArrayList<String>();
		List<Integer> numberList = new ArrayList<Integer>();
		for(Dishes dishes: order.dishesList){
			dishesIdList.add(dishes.dishesId);
			numberList.add(dishes.number);
		}
		doPostRequest(
				PckData.changeOrder(order.orderId, dishesIdList, numberList, order.peopleNum, order.description),
				NetEvent.ChangeOrder);
	}
	private void scanQRCode() {
		Intent intent = new Intent(OrderDetailActivity.this,
				CaptureActivity.class);
		intent.setAction("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
		// Request code 0 marks a scan result in onActivityResult.
		startActivityForResult(intent, 0);
	}

	private void choiceDishes() {
		Intent i = new Intent(this, OrderingActivity.class);
		i.putExtra("fsd.order", order);
		// FOR_MODIFY doubles as the request code, and the picker returns an edited copy of the
		// order.
		startActivityForResult(i, FOR_MODIFY);
	}

	/**
	 * The table id is the raw text decoded from the QR code.
	 */
	private void booking(String tableid) {
		doPostRequest(PckData.booking(order.orderId, tableid),
				NetEvent.Booking);
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult)
			throws JSONException {
		super.onRequestSuccess(requestResult);

		switch (requestResult.event) {
		case ChangeOrder:
			if(modifyed==FOR_ORDER){
				scanQRCode();
			}else if(modifyed==FOR_MODIFY){
				choiceDishes();
			}
			else if(modifyed == FOR_FINISH){
				showToast("订单已保存");
				Intent i = new Intent();
				i.putExtra("fsd.order", order);
				setResult(RESULT_OK, i);
				finish();
			}
			modifyed=0;
			break;
		case Booking:
			// Marks the order submitted locally so displayData hides the actions and locks the
			// inputs.
			order.orderstatus = 2;
			displayData();
			showToast("下单成功,订单已提交到商户，请等待确认");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				final String code = data.getStringExtra("SCAN_RESULT");
				showAlert(
						"下单",
						"请确认您扫描的是餐桌上的二维码，下单后订单将提交到商户。",
						"下单",
						"扫错了",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the positive button books; the other just closes the
								// dialog.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									booking(code);
								}
							}
						});
			}
		} else if (requestCode == FOR_MODIFY) {
			if (resultCode == RESULT_OK) {
				Order order = data.getParcelableExtra("fsd.order");
				if (order != null) {
					// Replace the whole order with the copy edited in OrderingActivity; its dishes
					// are unsaved edits until the next ChangeOrder.
					this.order = order;
					// The returned copy has not been sent to the server, so it is flagged as
					// unsaved.
					modifyed = 1;
					displayData();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only a pending order can carry unsaved edits, so only then is the user asked to save.
		if(order.orderstatus == 1){
			Utils.hideKeyBoard(mDesc);
			String desc = mDesc.getText().toString().trim();
			if(order.description == null)
				order.description = "";
			int meals = getMealsNum();
			if(meals!=order.peopleNum || !desc.equals(order.description.trim())){
				modifyed = 1;
				order.peopleNum = meals;
				order.description = desc;
			}
			
			if(modifyed!=0){
				showAlert("提示", "订单已修改，是否保存？", "保存", "不保存", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// The seek bar can be at 0, which ChangeOrder is not sent for; the
							// user stays on the screen.
							if (order.peopleNum <= 0) {
								showToast("请选择就餐人数！");
							} else {
								modifyed = FOR_FINISH;
								// The activity finishes from onRequestSuccess once the save
								// succeeds.
								modifyOrder();
							}
						} else {
							// Discarding returns RESULT_CANCELED with no order attached.
							setResult(RESULT_CANCELED);
							finish();
						}
					}
				});
			}else{
				// With nothing changed the current order is returned as a success result.
				Intent i = new Intent();
				i.putExtra("fsd.order", order);
				setResult(RESULT_OK, i);
				super.onBackPressed();
			}
		}else{
			Intent i = new Intent();
			i.putExtra("fsd.order", order);
			setResult(RESULT_OK, i);
			super.onBackPressed();
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	public int getMealsNum() {
		// Integer division drops the remainder: progress 39 gives 3 diners.
		return mMealsSeekBar.getProgress() / 10;
	}

	// seek
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Also runs for programmatic setProgress calls, so the label follows displayData too.
		mTextMealsNum.setText("就餐人数:" + getMealsNum() + "人");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	public class DishesAdapter extends ArrayAdapter<Dishes> {

		private int mResourceId;

		public DishesAdapter(Context context, int resource) {
			super(context, resource);
			mResourceId = resource;
		}

		@Override
		public int getCount() {
			// Count, item and position come from order.dishesList, so replacing the order in
			// onActivityResult switches the list to the new dishes.
			return order.dishesList.size();
		}

		@Override
		public Dishes getItem(int position) {
			return order.dishesList.get(position);
		}

		@Override
		public int getPosition(Dishes item) {
			return order.dishesList.indexOf(item);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id; the id is just the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holer = null;
			// Recycled rows reuse the holder kept in the view tag, avoiding repeated findViewById
			// lookups.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mResourceId, null);
				holer = new ViewHolder(convertView);
				convertView.setTag(holer);
			} else {
				holer = (ViewHolder) convertView.getTag();
			}
			holer.setData(getItem(position));
			return convertView;
		}

		@Override
		public void addAll(Collection<? extends Dishes> collection) {
			for (Dishes dishes : collection) {
				add(dishes);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * An inner class so its clicks can change order, modifyed and call displayData on the
	 * activity.
	 */
	public class ViewHolder implements View.OnClickListener {

		private TextView name, price, num;
		private Button btnAdd, btnMinus;

		public ViewHolder(View convertView) {
			name = (TextView) convertView.findViewById(R.id.tv_name);
			price = (TextView) convertView.findViewById(R.id.tv_price);
			num = (TextView) convertView.findViewById(R.id.tv_num);
			btnAdd = (Button) convertView.findViewById(R.id.btn_add);
			btnMinus = (Button) convertView.findViewById(R.id.btn_minus);
			btnAdd.setOnClickListener(this);
			btnMinus.setOnClickListener(this);
		}

		public void setData(Dishes data) {
			btnAdd.setEnabled(order.orderstatus == 1);
			btnMinus.setEnabled(order.orderstatus == 1);
			name.setText(data.dishesName);
			// Shows the line total, price times count, to one decimal: 12.5 at 2 gives ￥25.0.
			String p = String.format("￥%1$.1f", data.price * data.number);
			price.setText(p);
			num.setText("" + data.number);
			// The tags carry the dish because one recycled holder shows different dishes over
			// time.
			btnMinus.setTag(data);
			btnAdd.setTag(data);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onClick(View v) {
			final Dishes data = (Dishes) v.getTag();
			if (v == btnAdd) {
				data.number = data.number + 1;
				modifyed = 1;
			} else if (v == btnMinus) {
				// At a count of 1 minus asks to delete the dish instead of reaching 0; returning
				// here leaves the list unchanged until the dialog is answered.
				if (data.number <= 1) {
					showAlert(
							null,
							Utils.colorText(new String[] { "是否删除菜品: ",
									data.dishesName }, new int[] { 0x999999,
									0xff6600 }), "确认", "取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										// Removes the dish by its equality, then marks the order
										// unsaved and redraws.
										order.dishesList.remove(data);
										modifyed = 1;
										displayData();
									}
								}
							});
					return;
				}
				data.number = data.number - 1;
				modifyed = 1;
			}
			// Redraws the rows and the dish count and cost total after a count change.
			displayData();
		}
	}
}
