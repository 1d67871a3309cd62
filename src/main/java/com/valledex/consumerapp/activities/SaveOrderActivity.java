/*
 * Shows the dishes and diner count passed in by intent, lets the user edit them, and either
 * returns them to the caller or runs a two-step server flow. The dishes list is shared: the
 * adapter reads it, ViewHolder changes quantities or removes entries, and displayData clamps
 * quantities and recomputes totals. Saving calls saveOrder, then onRequestSuccess with AddOrder
 * stores orderId and offers a QR scan. The scan result comes back in onActivityResult and, once
 * confirmed, booking sends the Booking request with that stored orderId. These steps must run in
 * that order, because booking depends on orderId from the earlier response.
 */
package com.valledex.consumerapp.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.AddOrder;
import com.valledex.sqlite.GetDishesList;
import com.google.zxing.client.android.CaptureActivity;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Shows the dishes passed in, lets the user change quantities and the diner count, then either
 * hands the description, diner count and dishes back to the caller or saves the order and books a
 * table by scanning its QR code.
 */
public class SaveOrderActivity extends BaseActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{

	private ListView mDishesList;
	private DishesAdapter mAdapter;
	private String desc;
	private TextView mTextMealsNum;
	private SeekBar mMealsSeekBar;
	private EditText mDesc;
	private TextView mTotalInfo;
	private Button mBtnContinue,mBtnSaveOrder;
	/**
	 * Backs the adapter directly, so edits made through a row change this list. The caller must
	 * supply it, because displayData iterates it without a null check.
	 */
	private List<GetDishesList.Dishes> dishes;
	private String merchantId;
	private String merchantName;
	private int mealsNum;
	/**
	 * Stays null until an AddOrder response arrives, and booking sends whatever is here.
	 */
	private String orderId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		merchantId = getIntent().getStringExtra("fsd.merchant_id");
		merchantName = getIntent().getStringExtra("fsd.merchant_name");
        dishes = getIntent().getParcelableArrayListExtra("fsd.order_dishes");
        // Defaults to 0 when the caller passes no diner count.
        mealsNum = getIntent().getIntExtra("fsd.order_meals_num",0);
        desc = getIntent().getStringExtra("fsd.order_desc");
        
		setContentView(R.layout.ac_save_order);
		setTitle("订单详情");

		mDishesList = (ListView)findViewById(R.id.lv_dishes);
		mAdapter = new DishesAdapter(this,R.layout.item_order_item);
		mDishesList.setAdapter(mAdapter);
		
		mDesc = (EditText) findViewById(R.id.et_desc);
		mDesc.setText(desc);
		mTextMealsNum = (TextView) findViewById(R.id.tv_mealsNum);
		mMealsSeekBar = (SeekBar) findViewById(R.id.sb_mealsNum);
		mMealsSeekBar.setOnSeekBarChangeListener(this);
		// Progress runs from 0 to 209, so getMealsNum yields 0 to 20 diners (209 / 10 = 20).
		mMealsSeekBar.setMax(209);
		// Starts at the diner count passed in; 0 diners means saveOrder refuses until the bar
		// reaches at least 10.
		mMealsSeekBar.setProgress(mealsNum * 10);
		mTotalInfo = (TextView) findViewById(R.id.tv_totalInfo);
		
		mBtnContinue = (Button) findViewById(R.id.btn_continueOrder);
		mBtnSaveOrder = (Button) findViewById(R.id.btn_saveOrder);
		mBtnContinue.setOnClickListener(this);
		mBtnSaveOrder.setOnClickListener(this);
		
		displayData();
	}
	
	/**
	 * Recomputes the piece count and cost from every dish on each call. For example, dishes at
	 * 12.5 x 2 and 8 x 0 become 12.5 x 2 and 8 x 1, giving 3 pieces and a cost of 33.0.
	 */
	public void displayData(){
		mTextMealsNum.setText("就餐人数:"
				+getMealsNum()+"人");

		int num = 0;
		float cost = 0.0f;
		for(GetDishesList.Dishes d:dishes) {
			// Writes the clamp back into the dish, so a quantity of 0 from the caller is stored as
			// 1 and later sent or returned that way.
			d.number = Math.max(1,d.number);
			
			num += d.number;
			cost += d.price*d.number;
		}
		mAdapter.notifyDataSetChanged();
		mTotalInfo.setText(Utils.totalOrderInfoText(num,cost));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Returns the description, the diner count and the dishes with their edited quantities;
		// the dishes are parcelled copies of the caller's.
		if(v == mBtnContinue) {
			int meals = getMealsNum();
			mealsNum = Math.max(0,meals);
			desc = mDesc.getText().toString();
			
			Intent i = new Intent();
			i.putExtra("fsd.order_desc", desc);
			i.putExtra("fsd.order_meals_num", mealsNum);
			i.putParcelableArrayListExtra("fsd.order_dishes", new ArrayList<GetDishesList.Dishes>(dishes));

			setResult(RESULT_OK,i);
			finish();
		} else if(v == mBtnSaveOrder){
			saveOrder();
		}
	}

	/**
	 * Action set on the CaptureActivity intent when the table QR scan starts.
	 */
	final String ScanAction = "com.google.zxing.client.android.SCAN";
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches the scan started after AddOrder. A cancelled or failed scan is
		// ignored, so the order stays saved but unbooked.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			final String code = data.getStringExtra("SCAN_RESULT");
			showAlert("下单", 
				"请确认您扫描的是餐桌上的二维码，下单后订单将提交到商户。",
				"下单", "扫错了", 
				new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							booking(code);
						}
					}
				}
			);
		}
	}
	
	/**
	 * Refuses to send the order with fewer than one diner (progress below 10), with no dishes, or
	 * with no logged-in user. Otherwise it builds two parallel lists in adapter order, so index i
	 * of both lists belongs to the same dish.
	 */
	private void saveOrder() {
		int meals = getMealsNum();
		if(meals<=0) {
			showToast("请选择就餐人数！");
			return;
		}
		
		if(mAdapter.getCount()<=0) {
			showToast("没有菜品无法保存修改");
			return;
		}
		
		if(Const.userData != null) {
			Utils.hideKeyBoard(mDesc);
			List<String> dishesIdList = new ArrayList<String>();
			List<Integer> numberList = new ArrayList<Integer>();
			for(int i=0;i<mAdapter.getCount();i++){
				GetDishesList.Dishes dishes = mAdapter.getItem(i);
				dishesIdList.add(dishes.dishesId);
				numberList.add(dishes.number);
			}
			// The reply arrives in onRequestSuccess under the AddOrder event.
			doPostRequest(PckData.addOrder(Const.userData.detail.userId,merchantId,merchantName,dishesIdList,numberList,meals,mDesc.getText().toString()), NetEvent.AddOrder);
		} else {
			showToast("尚未登录！");
		}
	}
	
	/**
	 * Runs only after the user confirms a scanned code, and uses the orderId stored from the
	 * AddOrder reply.
	 */
	private void booking(String tableid) {
		doPostRequest(PckData.booking(orderId,tableid), NetEvent.Booking);
	}
	
	@Override
	public void onRequestSuccess(RequestResult requestResult) throws JSONException {
		super.onRequestSuccess(requestResult);
		switch(requestResult.event) {
		case AddOrder:
			AddOrder order = Const.fromJson(requestResult.responseString,AddOrder.class);
			// Stored before the emptiness check, so a failed reply leaves orderId empty and the
			// flow stops at the toast.
			orderId = order.detail.orderId;
			if(Utils.isStringEmpty(orderId)) {
				showToast("服务端处理错误，订单未生成，请重试");
				return;
			} else {
				showAlert("订单已保存",R.drawable.icon_ok_green,
						Html.fromHtml("<font color=\"#ff6600\">到店入座了再下单哦！</font>"),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {	
								dialog.dismiss();
								// The positive button ("order now") opens the scanner. The
								// negative button ("order later") opens the order list, closes
								// this screen and broadcasts that an order was saved.
								if(which == DialogInterface.BUTTON_POSITIVE){
									Intent intent = new Intent(SaveOrderActivity.this, CaptureActivity.class);
									intent.setAction(ScanAction);
									intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
									intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
									// Request code 0 is the one onActivityResult checks for.
									startActivityForResult(intent, 0);
								} else if(which == DialogInterface.BUTTON_NEGATIVE) {
									startActivityQuickly(MyOrdersActivity.class);
									finish();
									sendBroadcast(new Intent("fsd.action.order_saves"));
								}
							}
						},false,"马上下单", null, "稍候下单");
					}
			break;
		case Booking:
			showToast("下单成功,订单已提交到商户，请等待确认");
			startActivityQuickly(MyOrdersActivity.class);
			finish();
			break;
		}
	}
	
	/**
	 * One holder per recycled row view. Both buttons carry the dish last bound as their tag, so a
	 * click acts on the row's current dish and not on the one the view was created for.
	 */
	public class ViewHolder implements View.OnClickListener {
		private TextView name,price,num;
		private Button btnAdd,btnMinus;
		public ViewHolder(View convertView){
			name = (TextView) convertView.findViewById(R.id.tv_name);
			price = (TextView) convertView.findViewById(R.id.tv_price);
			num = (TextView) convertView.findViewById(R.id.tv_num);
			
			btnAdd = (Button) convertView.findViewById(R.id.btn_add);
			btnMinus = (Button) convertView.findViewById(R.id.btn_minus);
			btnAdd.setOnClickListener(this);
			btnMinus.setOnClickListener(this);
		}
		
		public void setData(final GetDishesList.Dishes d) {
			name.setText(d.dishesName);
			// Shows the line total and not the unit price, e.g. 12.5 x 3 shows ￥37.5.
			String p = String.format("￥%1$.1f", d.price * d.number);
			price.setText(p);
			num.setText(""+d.number);
			
			btnMinus.setTag(d);
			btnAdd.setTag(d);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onClick(View v) {
			final GetDishesList.Dishes data = (GetDishesList.Dishes) v.getTag();
			
			if (v == btnAdd) {
				data.number++;
			} else if (v == btnMinus) {
				// At quantity 1, minus asks whether to delete the dish instead of going to 0.
				// Confirming removes it from the shared list and redraws, and cancelling changes
				// nothing.
				if(data.number<=1) {
					showAlert(null,
							Utils.colorText(
									new String[] {"是否删除菜品: ", data.dishesName}, 
									new int[] {0x999999, 0xff6600}), 
							"确认","取消", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_POSITIVE) {
									dishes.remove(data);
								} else {
									return;
								}
								displayData();
							}
					});
					// Returns here so the totals wait for the dialog's answer.
					return;
				} else {
					data.number--;
				}
			}
			 
			displayData();
		}
	}

	
	/**
	 * 点餐列表的adapter
	 */
	public class DishesAdapter extends BaseAdapter {
		/**
		 * Row layout inflated for each new row view.
		 */
		private int mResourceId;
		public DishesAdapter(Context context, int resource) {
			mResourceId = resource;
		}

		@Override
		public int getCount() {
			// Reads the outer list live, so removals appear after displayData notifies the
			// adapter.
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
			ViewHolder holer = null;
			// Inflates and attaches a holder only when there is no view to recycle. A reused view
			// gets its holder back from the tag.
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
	}

	// Every ten seek bar steps count as one diner
	public int getMealsNum(){
		// For example, progress 37 gives 3 diners, and progress 9 gives 0, which saveOrder
		// rejects.
		return mMealsSeekBar.getProgress() / 10;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Updates only the diner label, because the diner count does not enter the cost totals.
		mTextMealsNum.setText("就餐人数:"
				+getMealsNum()+"人");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
