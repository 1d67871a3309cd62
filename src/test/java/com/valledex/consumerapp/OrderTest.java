/*
 * Follows orders from the ordering screen to the stub server and back. Merchant detail opens
 * ordering, picked dishes go to the save-order screen, saving plus a table scan books the order,
 * and my orders opens the comment and order-detail screens. Robolectric starts no activity by
 * itself, so each step takes the next activity with next(). Where a result must flow back,
 * handBack() delivers it, using the intent peeked before next(). Server state is read through
 * stored(), which locks the store that server threads write; OrderRulesTest reuses the static
 * helpers.
 */
package com.valledex.consumerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.valledex.consumerapp.activities.CommentActivity;
import com.valledex.consumerapp.activities.MerchantDetailActivity;
import com.valledex.consumerapp.activities.MyOrdersActivity;
import com.valledex.consumerapp.activities.OrderDetailActivity;
import com.valledex.consumerapp.activities.OrderingActivity;
import com.valledex.consumerapp.activities.SaveOrderActivity;
import com.valledex.consumerapp.components.MyAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.Store;

/** Comment, ordering, save order, my orders, order detail */
public class OrderTest extends AppSupport {

	/** Hands the finished activity's result back to its caller, as the host does */
	static void handBack(Activity to, Intent started, Activity finished) {
		// getResultIntent is null when the finished activity set no data; that null is passed on
		// as is instead of going through viaHost.
		Intent result = shadowOf(finished).getResultIntent();
		shadowOf(to).receiveResult(started, shadowOf(finished).getResultCode(), result == null ? null : viaHost(result));
	}

	/** A view of one of the ordering screen's fragments */
	@SuppressWarnings("unchecked")
	static <V extends View> V part(OrderingActivity a, int fragment, int id) {
		// Finds the fragment by its container id, then the view inside the fragment's view; this
		// fails on a null view if the fragment has not built one yet.
		return (V) a.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(id);
	}

	/** Taps a list's row as a finger does; returns the row */
	static View tap(ListView list, int position) {
		// A fresh row built for the position, with no recycled view; the click passes the position
		// as the row id too.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}

	/** The merchant's detail, as its list row's detail button opens it, then its order button */
	static OrderingActivity ordering(String merchantId) throws Exception {
		MerchantDetailActivity d = Robolectric.buildActivity(MerchantDetailActivity.class,
				new Intent().putExtra("fsd.merchant_id", merchantId)).setup().get();
		// The phone number text fills only after the merchant detail has loaded, so the order
		// button is pressed after that.
		waitFor(() -> ((TextView) d.findViewById(R.id.tv_phoneNum)).length() > 0);
		d.findViewById(R.id.btn_order).performClick();
		return next(d);
	}

	/** My orders, as the mine page opens it, with its rows loaded */
	static MyOrdersActivity myOrders() throws Exception {
		MyOrdersActivity m = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
		// Waits until the activity counts the four orders of the stub data.
		waitFor(() -> m.getCount() == 4);
		return m;
	}

	/** Hands a scan of that table back to the activity that started the scanner */
	static void scan(Activity from, String table) {
		// Consumes the scanner intent, so later getNextStartedActivity calls see only what follows
		// the scan.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
		// The scanner's result carries the table id under SCAN_RESULT; the place-order dialog must
		// then appear, and it is confirmed.
		shadowOf(from).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", table));
		assertEquals("下单", dialogTitle());
		clickDialog("下单");
	}

	Store.Order stored(String orderId) {
		// The store is shared with the server's request threads, so reads hold its lock.
		synchronized (server.store) {
			return server.store.order(orderId);
		}
	}

	@Test
	public void orderingAsksToLogInRefusesAnEmptyOrderAndCountsPicksOnBothPages() throws Exception {
		OrderingActivity o = ordering("m1");
		ListView categories = part(o, R.id.view_all_dishes, R.id.lv_category);
		ListView ranking = part(o, R.id.view_dishes_ranking, R.id.lv_rankingList);
		waitFor(() -> categories.getCount() == 2 && ranking.getCount() == 4);
		part(o, R.id.view_all_dishes, R.id.btn_selectComplete).performClick();
		// Without a login, finishing the pick asks the user to log in; the login screen opened
		// from the dialog is completed with logIn.
		assertEquals("未登录", dialogTitle());
		clickDialog("登录");
		logIn(next(o));
		part(o, R.id.view_dishes_ranking, R.id.btn_next).performClick();
		// Logged in but with no dish picked, next on the ranking page is refused with a toast.
		assertEquals("您还没有点菜呢！", toast());

		tap(categories, 1);
		View row = tap(part(o, R.id.view_all_dishes, R.id.lv_dishes), 0);
		assertTrue(((CheckedTextView) row.findViewById(R.id.ct_checkMark)).isChecked());
		row = tap(ranking, 1);
		assertEquals("No.2", text(row, R.id.tv_no));
		assertTrue(((CheckedTextView) row.findViewById(R.id.ct_checkMark)).isChecked());
		// One pick from each page, d103 from category 1 and d101 from ranking row 1, kept in pick
		// order. Both pages' counters show the shared total of 2, and category 0's badge shows 1.
		assertEquals("[d103, d101]", o.orderDishes.keySet().toString());
		assertEquals("2", o.mDishesNum1.getText().toString());
		assertEquals("2", o.mDishesNum2.getText().toString());
		assertEquals("1", text(categories.getAdapter().getView(0, null, categories), R.id.tv_badge));
	}

	@Test
	public void theSmartMenuIsSavedAndTheScannedTableBooksIt() throws Exception {
		logIn();
		OrderingActivity o = ordering("m10");
		ListView smart = part(o, R.id.view_smart_order, R.id.lv_dishes);
		waitFor(() -> smart.getCount() == 4);
		((SeekBar) part(o, R.id.view_smart_order, R.id.sb_mealsNum)).setProgress(10);
		part(o, R.id.view_smart_order, R.id.btn_anotherOrder).performClick();
		waitFor(() -> smart.getCount() == 3);
		assertEquals("智能点菜:2人份", text(part(o, R.id.view_smart_order, R.id.tv_mealsNum)));
		part(o, R.id.view_smart_order, R.id.btn_next).performClick();

		SaveOrderActivity s = next(o);
		ListView list = s.findViewById(R.id.lv_dishes);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_add).performClick();
		// One more portion on the first row turns the three dishes into 4 portions.
		assertEquals("共4个菜 合计￥130.0", text(s.findViewById(R.id.tv_totalInfo)));
		assertEquals("就餐人数:2人", text(s.findViewById(R.id.tv_mealsNum)));
		((EditText) s.findViewById(R.id.et_desc)).setText("不要香菜");
		s.findViewById(R.id.btn_saveOrder).performClick();
		// The dialog appears only after the server answers the save, so the test waits for it.
		waitFor(() -> dialog() instanceof MyAlertDialog);
		assertEquals("订单已保存", dialogTitle());
		// The newest stored order holds the two diners, the note and the raised first quantity.
		Store.Order saved = server.store.orders.get(server.store.orders.size() - 1);
		assertEquals(2, saved.peopleNum);
		assertEquals("不要香菜", saved.description);
		assertEquals(2, saved.items.get(0).number);
		// Ordering at once goes to the scanner; after the scan the order has status 2 and table
		// T8, and my orders is opened.
		clickDialog("马上下单");
		scan(s, "T8");
		waitFor(s::isFinishing);
		assertEquals(2, stored(saved.orderId).orderstatus);
		assertEquals("T8", stored(saved.orderId).tableId);
		assertEquals(MyOrdersActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCommentOnAnOrderToCommentCompletesIt() throws Exception {
		logIn();
		MyOrdersActivity m = myOrders();
		ListView rows = list(m);
		// Row 2 is order o3, which awaits a comment; its id travels in the fsd.order_id extra.
		tap(rows, 2);
		Intent started = shadowOf(m).peekNextStartedActivity();
		assertEquals("o3", started.getStringExtra("fsd.order_id"));
		CommentActivity c = next(m);
		EditText comment = c.findViewById(R.id.et_comment);
		comment.setText("汤包很鲜美");
		c.findViewById(R.id.sl_navigationRightButton).performClick();
		// The five-character comment is refused as too short; the thirteen-character one below
		// passes.
		assertEquals("请输入10个汉字以上的评论内容", toast());
		comment.setText("狮子头很入味，汤包也很鲜美");
		c.findViewById(R.id.sl_navigationRightButton).performClick();
		waitFor(c::isFinishing);
		assertEquals("操作成功", toast());
		// An accepted comment moves o3 to status 6, whose text in the status table is 已完成.
		assertEquals(6, stored("o3").orderstatus);
		assertEquals("o3", server.store.comments.get(server.store.comments.size() - 1).orderId);
		// Once the result is handed back, row 2 reads as completed.
		handBack(m, started, c);
		assertEquals("已完成", text(rows.getAdapter().getView(2, null, rows), R.id.tv_status));
	}

	@Test
	public void myOrdersShowEachStatusAndReloadAfterTheDetailSavesAChange() throws Exception {
		logIn();
		MyOrdersActivity m = myOrders();
		ListView rows = list(m);
		StringBuilder statuses = new StringBuilder();
		for (int i = 1; i <= 4; i++) {
			statuses.append(text(rows.getAdapter().getView(i, null, rows), R.id.tv_status)).append(';');
		}
		// Rows 1 to 4 hold orders in statuses 1, 5, 4 and 3.
		assertEquals("未下单;待点评;已拒绝;已确认,待结账;", statuses.toString());
		tap(rows, 1);
		Intent started = shadowOf(m).peekNextStartedActivity();
		OrderDetailActivity d = next(m);
		((SeekBar) d.findViewById(R.id.sb_mealsNum)).setProgress(30);
		d.findViewById(R.id.sl_navigationBackButton).performClick();
		assertEquals("订单已修改，是否保存？", text(dialog().findViewById(R.id.message)));
		clickDialog("保存");
		waitFor(d::isFinishing);
		assertEquals("订单已保存", toast());
		assertEquals(3, stored("o4").peopleNum);
		handBack(m, started, d);
		// The list reloads only after the result arrives, so the test waits for the new diner
		// count: 27 yuan among 3 is 9.0 a head.
		waitFor(() -> text(rows.getAdapter().getView(1, null, rows), R.id.tv_des).startsWith("点了3人"));
		assertEquals("点了3人吃的2个菜共27元，人均9.0元。", text(rows.getAdapter().getView(1, null, rows), R.id.tv_des));
	}

	@Test
	public void aSavedOrdersChangesAreSavedBeforeChoosingDishesAndBeforeTheScan() throws Exception {
		logIn();
		MyOrdersActivity m = myOrders();
		tap(list(m), 1);
		OrderDetailActivity d = next(m);
		assertEquals("订单状态:未下单", text(d.findViewById(R.id.tv_status)));
		ListView dishes = d.findViewById(R.id.lv_dishes);
		// Choosing dishes saves a pending quantity change first: the server already holds 2 before
		// the ordering screen opens.
		dishes.getAdapter().getView(1, null, dishes).findViewById(R.id.btn_add).performClick();
		d.findViewById(R.id.btn_modifyOrder).performClick();
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		assertEquals(2, stored("o4").items.get(0).number);

		Intent pick = shadowOf(d).peekNextStartedActivity();
		OrderingActivity o = next(d);
		ListView categories = part(o, R.id.view_all_dishes, R.id.lv_category);
		waitFor(() -> categories.getCount() == 2);
		tap(categories, 1);
		tap(part(o, R.id.view_all_dishes, R.id.lv_dishes), 0);
		tap(categories, 0);
		tap(part(o, R.id.view_all_dishes, R.id.lv_dishes), 1);
		// Started from the detail, finishing the pick closes the ordering screen; its result, once
		// handed back, gives 3 portions for 48.
		part(o, R.id.view_all_dishes, R.id.btn_selectComplete).performClick();
		assertTrue(o.isFinishing());
		handBack(d, pick, o);
		assertEquals("共3个菜 合计￥48.0", text(d.findViewById(R.id.tv_totalInfo)));

		// The scan button also saves first: the store holds both dishes before the scanner intent
		// is sent.
		d.findViewById(R.id.btn_scanForOrder).performClick();
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		assertEquals(2, stored("o4").items.size());
		assertEquals(1, stored("o4").items.get(1).number);
		scan(d, "A1");
		waitFor(() -> text(d.findViewById(R.id.tv_status)).equals("订单状态:已下单"));
		assertEquals(2, stored("o4").orderstatus);
		// Once the order is placed it cannot be scanned again, so the button is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.btn_scanForOrder).getVisibility());
	}
}
