/*
 * Checks the arithmetic and limits behind ordering: the quantity buttons and delete prompt on the
 * save-order screen, how the seek bars become diners and survive a return to the ordering screen,
 * the order status and summary texts, and the coloured total line from Utils. The UI tests reuse
 * OrderTest's static helpers against the stub server's merchants m1 and m10. The last test builds
 * orders in memory with dish() and needs no server.
 */
package com.valledex.consumerapp;

import static com.valledex.consumerapp.OrderTest.ordering;
import static com.valledex.consumerapp.OrderTest.part;
import static com.valledex.consumerapp.OrderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.rennorio.Utils;
import com.valledex.consumerapp.activities.MyOrdersActivity;
import com.valledex.consumerapp.activities.OrderingActivity;
import com.valledex.consumerapp.activities.SaveOrderActivity;
import com.valledex.sqlite.GetDishesList;
import com.valledex.sqlite.GetMyOrderList;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules under ordering: quantities, removal, diners, order texts and totals */
public class OrderRulesTest extends AppSupport {

	/**
	 * Builds an unsaved dish with only the fields the totals read: price per portion and number of
	 * portions.
	 */
	static GetDishesList.Dishes dish(String name, float price, int number) {
		GetDishesList.Dishes d = new GetDishesList.Dishes();
		d.dishesName = name;
		d.price = price;
		d.number = number;
		return d;
	}

	@Test
	public void aQuantityNeverGoesBelowOneAndRemovingADishAsksFirst() throws Exception {
		logIn();
		OrderingActivity o = ordering("m1");
		ListView dishes = part(o, R.id.view_all_dishes, R.id.lv_dishes);
		// m1 serves two dishes, so both rows exist before they are tapped.
		waitFor(() -> dishes.getCount() == 2);
		tap(dishes, 0);
		tap(dishes, 1);
		part(o, R.id.view_all_dishes, R.id.btn_selectComplete).performClick();
		SaveOrderActivity s = next(o);
		ListView rows = s.findViewById(R.id.lv_dishes);
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("1", text(first, R.id.tv_num));
		// Two single portions, 48 + 88 = 136, using the prices that the row checks below reveal.
		assertEquals("共2个菜 合计￥136.0", text(s.findViewById(R.id.tv_totalInfo)));

		// At quantity 1, minus does not drop to 0: it asks whether to delete the dish, and
		// cancelling keeps it.
		first.findViewById(R.id.btn_minus).performClick();
		assertEquals("是否删除菜品: 盐水鸭", text(dialog().findViewById(R.id.message)));
		clickDialog("取消");
		first.findViewById(R.id.btn_add).performClick();
		first.findViewById(R.id.btn_add).performClick();
		// The count goes 1 → 3 → 2; above 1, minus just lowers it without a dialog, and the row
		// price follows, 2 × 48 = 96.
		first.findViewById(R.id.btn_minus).performClick();
		assertFalse(dialog().isShowing());
		assertEquals("2", text(rows.getAdapter().getView(0, null, rows), R.id.tv_num));
		assertEquals("￥96.0", text(rows.getAdapter().getView(0, null, rows), R.id.tv_price));

		// 2 → 1, then at 1 the delete prompt again; confirming removes the row and leaves only the
		// 88 dish.
		first.findViewById(R.id.btn_minus).performClick();
		first.findViewById(R.id.btn_minus).performClick();
		clickDialog("确认");
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("共1个菜 合计￥88.0", text(s.findViewById(R.id.tv_totalInfo)));
	}

	@Test
	public void dinersComeFromTheSeekBarsAndGoBackWithTheNote() throws Exception {
		logIn();
		OrderingActivity o = ordering("m10");
		ListView smart = part(o, R.id.view_smart_order, R.id.lv_dishes);
		SeekBar people = part(o, R.id.view_smart_order, R.id.sb_mealsNum);
		waitFor(() -> smart.getCount() == 4);
		// The smart-menu bar at its ends: progress 0 gives 1 serving and 199 gives 20. Together
		// with 10 → 2 in OrderTest, this fits progress / 10 + 1.
		people.setProgress(0);
		assertEquals("智能点菜:1人份", text(part(o, R.id.view_smart_order, R.id.tv_mealsNum)));
		people.setProgress(199);
		assertEquals("智能点菜:20人份", text(part(o, R.id.view_smart_order, R.id.tv_mealsNum)));
		part(o, R.id.view_smart_order, R.id.btn_next).performClick();

		// Peeked before next() consumes it, so the result can later be handed back to the ordering
		// screen.
		Intent started = shadowOf(o).peekNextStartedActivity();
		SaveOrderActivity s = next(o);
		assertEquals("就餐人数:20人", text(s.findViewById(R.id.tv_mealsNum)));
		SeekBar diners = s.findViewById(R.id.sb_mealsNum);
		// This bar has no floor of one: progress 9 is refused with a toast, while 39 later shows 3
		// diners, fitting progress / 10.
		diners.setProgress(9);
		s.findViewById(R.id.btn_saveOrder).performClick();
		assertEquals("请选择就餐人数！", toast());
		diners.setProgress(39);
		((EditText) s.findViewById(R.id.et_desc)).setText("靠窗");
		ListView rows = s.findViewById(R.id.lv_dishes);
		String first = text(rows.getAdapter().getView(0, null, rows), R.id.tv_num);
		// Raising a quantity must not clear the typed note.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_add).performClick();
		assertEquals("靠窗", text(s.findViewById(R.id.et_desc)));
		s.findViewById(R.id.btn_continueOrder).performClick();
		// Continue ordering returns the diners, the note and the quantities as a result, delivered
		// by hand to the ordering screen.
		OrderTest.handBack(o, started, s);

		part(o, R.id.view_dishes_ranking, R.id.btn_next).performClick();
		s = next(o);
		assertEquals("就餐人数:3人", text(s.findViewById(R.id.tv_mealsNum)));
		assertEquals("靠窗", text(s.findViewById(R.id.et_desc)));
		rows = s.findViewById(R.id.lv_dishes);
		// The raised quantity travels back and forth, so the first row now shows one more than
		// before.
		assertEquals(String.valueOf(Integer.parseInt(first) + 1), text(rows.getAdapter().getView(0, null, rows), R.id.tv_num));
	}

	@Test
	public void anOrderTellsItsDishesItsStatusAndItsSummary() throws Exception {
		GetMyOrderList.Order order = new GetMyOrderList.Order();
		StringBuilder statuses = new StringBuilder();
		// Status codes 0 to 7: codes 1 to 6 have their own texts, while 0 and 7 fall back to the
		// unknown text.
		for (int status = 0; status <= 7; status++) {
			order.orderstatus = status;
			statuses.append(order.status()).append(';');
		}
		assertEquals("未知;未下单;已下单;已确认,待结账;已拒绝;待点评;已完成;未知;", statuses.toString());
		// Both a null and an empty dish list give an empty dish string.
		assertEquals("", order.getDishesString());
		order.dishesList = new ArrayList<>();
		assertEquals("", order.getDishesString());

		// Holds the store's lock, as the server threads do, while raising o1's diners before the
		// list loads.
		synchronized (server.store) {
			server.store.order("o1").peopleNum = 7;
		}
		logIn();
		MyOrdersActivity m = OrderTest.myOrders();
		ListView rows = list(m);
		// Row 4 of my orders shows o1.
		View o1 = rows.getAdapter().getView(4, null, rows);
		assertEquals("点餐时间 2024-05-10 18:30", text(o1, R.id.tv_createTime));
		assertEquals("金陵小馆", text(o1, R.id.tv_merchantName));
		assertEquals("盐水鸭、鸭油酥烧饼", text(o1, R.id.tv_dishes));
		// 3 portions for 60 yuan among 7 people: 60 / 7 = 8.57, shown to one decimal as 8.6.
		assertEquals("点了7人吃的3个菜共60元，人均8.6元。", text(o1, R.id.tv_des));
		assertEquals("已确认,待结账", text(o1, R.id.tv_status));
	}

	@Test
	public void totalsCountEveryPortionAtItsPrice() {
		GetMyOrderList.Order order = new GetMyOrderList.Order();
		order.dishesList = new ArrayList<>();
		assertEquals(0, order.dishesNum());
		assertEquals(0f, order.totalCost(), 0f);
		order.dishesList = Arrays.asList(dish("盐水鸭", 12.5f, 2), dish("烧饼", 8f, 1));
		assertEquals(3, order.dishesNum());
		// dishesNum adds portions, not dishes, so 2 + 1 = 3; totalCost is 12.5 × 2 + 8 × 1 = 33.
		assertEquals(33f, order.totalCost(), 0.001f);

		CharSequence info = Utils.totalOrderInfoText(order.dishesNum(), order.totalCost());
		assertEquals("共3个菜 合计￥33.0", info.toString());
		// In the text 共3个菜 合计￥33.0, the count at 1..2 and the ￥ at 7..8 share one colour, while
		// the 个 at 2..3 has another.
		Spanned spans = (Spanned) info;
		assertEquals(0xffff6600, spans.getSpans(1, 2, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(0xff999999, spans.getSpans(2, 3, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(0xffff6600, spans.getSpans(7, 8, ForegroundColorSpan.class)[0].getForegroundColor());
	}
}
