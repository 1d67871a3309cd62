/*
 * End-to-end browsing tests against the stub server. They cover the merchants and dishes tabs with
 * paging, area filters and sorting, city choice, search, the merchant and dish detail screens with
 * favourites and login, the merchant map, and the all-comments list. Each test reaches
 * FrameActivity through SplashActivity with a faked Nanjing location. Fragments, views and rows
 * are found by walking the fragment and view trees. Navigation is followed by popping the intents
 * each screen started and building the next screen from them. The server's store is read to
 * confirm favourites and written to add comments.
 */
package com.valledex.consumerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.rennorio.Const;
import com.rennorio.LocationConvert;
import com.valledex.consumerapp.activities.AllCommentsActivity;
import com.valledex.consumerapp.activities.CityChooseActivity;
import com.valledex.consumerapp.activities.CommentActivity;
import com.valledex.consumerapp.activities.DishesDetailActivity;
import com.valledex.consumerapp.activities.LoginActivity;
import com.valledex.consumerapp.activities.MerchantDetailActivity;
import com.valledex.consumerapp.activities.MerchantLocationMapActivity;
import com.valledex.consumerapp.activities.OrderingActivity;
import com.valledex.consumerapp.activities.SplashActivity;
import com.valledex.consumerapp.fragments.DishesFragment;
import com.valledex.consumerapp.fragments.DishesListFragment;
import com.valledex.consumerapp.fragments.MerchantFragment;
import com.valledex.consumerapp.fragments.MerchantListFragment;
import com.valledex.sqlite.CityStructure;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.Store;

/** Merchants, city, dishes, search, merchant detail, dish detail, map, comments */
public class BrowseTest extends AppSupport {

	/** A later start (guide seen) located in Nanjing, through the launcher to the merchant rows */
	private FrameActivity main() throws Exception {
		locate(32.05, 118.79, "南京市");
		// Saving the current version as the guide version sends the splash straight to
		// FrameActivity. The first page of 10 merchants is then awaited so that every test starts
		// from a loaded list.
		Const.mApplicationPreferences.edit().putInt("guide_version", Const.VERSION_CODE).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(splash::isFinishing);
		FrameActivity main = next(splash);
		waitFor(() -> names(main).size() == 10);
		return main;
	}

	/**
	 * Depth-first over the added fragments, going down into each child manager, returning the
	 * first instance of c. Null entries and fragments not yet added are skipped, so a tab's
	 * fragment is found only once it is attached.
	 */
	static <T> T fragment(FragmentManager fm, Class<T> c) {
		for (Fragment f : fm.getFragments()) {
			T found = f == null || !f.isAdded() ? null : c.isInstance(f) ? c.cast(f) : fragment(f.getChildFragmentManager(), c);
			if (found != null)
				return found;
		}
		return null;
	}

	static <T> T fragment(FragmentActivity a, Class<T> c) {
		return fragment(a.getSupportFragmentManager(), c);
	}

	/**
	 * Depth-first search for the first view of class c that is shown, that is, it and all its
	 * ancestors are visible. A search box on a hidden tab is therefore passed over.
	 */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v) && v.isShown())
			return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), c);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The list's rows as its adapter binds them */
	static List<View> rows(Activity a) {
		ListView lv = list(a);
		// The wrapped adapter leaves out the header and footer the list adds, so index 0 is the
		// first data row. Each row is bound fresh, with no view to reuse.
		Adapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < ad.getCount(); i++)
			rows.add(ad.getView(i, null, lv));
		return rows;
	}

	static List<String> names(Activity a) {
		List<String> names = new ArrayList<>();
		for (View row : rows(a))
			names.add(text(row, R.id.tv_name));
		return names;
	}

	/** Taps row index (the list's header row comes first) */
	static void clickRow(Activity a, int index) {
		list(a).performItemClick(rows(a).get(index), index + 1, index + 1);
	}

	static List<String> labels(ListView lv) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			labels.add(text(lv.getAdapter().getView(i, null, lv), android.R.id.text1));
		return labels;
	}

	static void tab(FrameActivity main, int index) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index); // as a tap on its tab
		// Idling lets the newly shown tab attach its fragment and start its first load.
		shadowOf(main.getMainLooper()).idle();
	}

	static Intent started(Activity a, Class<?> c) {
		// Popping the intent consumes it, so two calls in a row check two different starts.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The share and favourite buttons of a detail screen's bar */
	static View[] barButtons(Activity a) {
		// The container's first child holds the bar items in order: share first, favourite second.
		ViewGroup items = (ViewGroup) ((ViewGroup) a.findViewById(R.id.sl_navigationRightItemContainer)).getChildAt(0);
		return new View[] { items.getChildAt(0), items.getChildAt(1) };
	}

	/** Opens the merchant of row index through its detail button */
	private MerchantDetailActivity detail(FrameActivity main, int index) throws Exception {
		rows(main).get(index).findViewById(R.id.btn_detail).performClick();
		MerchantDetailActivity detail = next(main);
		// The phone number is filled only once the detail has loaded, so non-empty text marks the
		// screen as ready.
		waitFor(() -> text(detail, R.id.tv_phoneNum).length() > 0);
		return detail;
	}

	@Test
	public void merchantsTabPagesFiltersByAreaSortsAndOpensOrderingOrDetail() throws Exception {
		FrameActivity main = main();
		MerchantListFragment list = fragment(main, MerchantListFragment.class);
		assertEquals("金陵小馆", names(main).get(0));
		assertEquals("营业时间:10:00-22:00", text(rows(main).get(0), R.id.tv_businessHours));
		// The pull-up appends the second page, bringing the list from 10 rows to 12.
		list.onPullUpToRefresh(null);
		waitFor(() -> names(main).size() == 12);

		main.findViewById(R.id.btn_area).performClick();
		shadowOf(main.getMainLooper()).idle();
		// Position 0 of each list is an "all" entry. Position 2 picks the second district, which
		// fills lv_region with its areas. Region position 0 then filters to the whole district,
		// which has three merchants.
		ListView districts = (ListView) main.findViewById(R.id.lv_area), regions = (ListView) main.findViewById(R.id.lv_region);
		assertEquals(Arrays.asList("全部区域", "玄武区", "鼓楼区", "秦淮区", "建邺区"), labels(districts));
		districts.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList("全部商区", "湖南路", "山西路"), labels(regions));
		regions.performItemClick(null, 0, 0);
		waitFor(() -> names(main).size() == 3);
		assertEquals("鼓楼区", text(main, R.id.btn_area));

		// Each sort button reloads the same three merchants in a new order. After sorting by
		// distance, the nearest shows 2.5km, in the format BrowseRulesTest checks.
		main.findViewById(R.id.btn_praise).performClick();
		waitFor(() -> names(main).equals(Arrays.asList("山西路海鲜坊", "湖南路川菜馆", "狮子桥面馆")));
		main.findViewById(R.id.btn_distance).performClick();
		waitFor(() -> names(main).equals(Arrays.asList("湖南路川菜馆", "狮子桥面馆", "山西路海鲜坊")));
		assertEquals("2.5km", text(rows(main).get(0), R.id.tv_distance));

		// Tapping the row itself opens ordering for that merchant, while the row's detail button
		// opens the detail screen.
		clickRow(main, 1);
		assertEquals("m5", started(main, OrderingActivity.class).getStringExtra("fsd.merchant_id"));
		rows(main).get(2).findViewById(R.id.btn_detail).performClick();
		assertEquals("m6", started(main, MerchantDetailActivity.class).getStringExtra("fsd.merchant_id"));
	}

	@Test
	public void cityChoiceGroupsByLetterAndReloadsBothTabs() throws Exception {
		FrameActivity main = main();
		// The city button is the left button of the merchants tab's own navigation bar.
		fragment(main, MerchantFragment.class).getView().findViewById(R.id.sl_navigationLeftButton).performClick();
		CityChooseActivity choose = next(main);
		StickyListHeadersListView cities = (StickyListHeadersListView) choose.findViewById(R.id.list);
		StickyListHeadersAdapter ad = cities.getAdapter();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < ad.getCount(); i++)
			shown.add(text(ad.getHeaderView(i, null, cities), R.id.tv_hname) + ((CityStructure.City) ad.getItem(i)).cityName);
		assertEquals(Arrays.asList("B北京", "H杭州", "N南京", "S上海"), shown);
		assertEquals("定位城市:南京市", text(choose, R.id.tv_location_city));
		// Position 3 is the S group's city. Choosing it finishes the chooser at once, and the
		// merchants tab reloads with that city's two merchants.
		cities.getWrappedList().performItemClick(null, 3, 3);
		assertTrue(choose.isFinishing());
		waitFor(() -> names(main).equals(Arrays.asList("外滩本帮菜", "徐家汇面馆")));
		assertEquals("上海", ((TextView) fragment(main, MerchantFragment.class).getView().findViewById(R.id.sl_navigationLeftButton)).getText().toString());

		// The dishes tab, opened only now, already lists the chosen city's dishes, so the choice
		// reaches both tabs.
		tab(main, 1);
		waitFor(() -> names(main).equals(Arrays.asList("红烧肉", "腌笃鲜", "葱油拌面")));
		fragment(main, DishesFragment.class).getView().findViewById(R.id.sl_navigationLeftButton).performClick();
		choose = next(main);
		// Tapping the located city brings back the city given to locate, whose id in the stub data
		// is "1".
		choose.findViewById(R.id.tv_location_city).performClick();
		waitFor(() -> names(main).size() == 10);
		assertEquals("1", Const.ServiceLocation.cityId);
	}

	@Test
	public void dishesTabPagesFiltersByRegionSortsAndOpensTheDish() throws Exception {
		FrameActivity main = main();
		tab(main, 1);
		waitFor(() -> names(main).size() == 10 && names(main).get(0).equals("盐水鸭"));
		assertEquals("￥48/份", text(rows(main).get(0), R.id.tv_price));
		DishesListFragment list = fragment(main, DishesListFragment.class);
		list.onPullUpToRefresh(null);
		waitFor(() -> names(main).size() == 20);
		main.findViewById(R.id.btn_area).performClick();
		shadowOf(main.getMainLooper()).idle();
		((ListView) main.findViewById(R.id.lv_area)).performItemClick(null, 1, 1);
		((ListView) main.findViewById(R.id.lv_region)).performItemClick(null, 1, 1);
		waitFor(() -> names(main).size() == 7);
		assertEquals("新街口", text(main, R.id.btn_area));
		main.findViewById(R.id.btn_distance).performClick();
		waitFor(() -> names(main).equals(Arrays.asList("盐水鸭", "松鼠鳜鱼", "鸭油酥烧饼", "桂花糖芋苗", "白切鸡", "虾饺", "烧鹅")));
		// After the distance sort, row 5 is the sixth name in the list above, whose id is d1102.
		clickRow(main, 5);
		assertEquals("d1102", started(main, DishesDetailActivity.class).getStringExtra("fsd.dishes_id"));
	}

	@Test
	public void searchBoxesListMerchantsWithTheirHoursAndDishes() throws Exception {
		FrameActivity main = main();
		// The first shown EditText is the merchants tab's search box. The search action opens a
		// screen listing the matching merchants.
		EditText box = find(main.getWindow().getDecorView(), EditText.class);
		box.setText("鸭");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Activity found = next(main);
		waitFor(() -> names(found).equals(Arrays.asList("鸭血粉丝馆")));
		assertEquals("营业时间:10:00-22:00", text(rows(found).get(0), R.id.tv_businessHours));
		assertEquals("人均 ￥22.0", text(rows(found).get(0), R.id.tv_avgCost));
		clickRow(found, 0);
		assertEquals("m3", started(found, MerchantDetailActivity.class).getStringExtra("fsd.merchant_id"));

		tab(main, 1);
		// On the dishes tab the merchants box is hidden, so find returns the dishes tab's box and
		// the result screen lists dishes instead.
		box = find(main.getWindow().getDecorView(), EditText.class);
		box.setText("鸭");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Activity dishes = next(main);
		waitFor(() -> names(dishes).equals(Arrays.asList("盐水鸭", "鸭油酥烧饼", "鸭血粉丝汤", "鸭肠粉丝")));
		clickRow(dishes, 2);
		assertEquals("d301", started(dishes, DishesDetailActivity.class).getStringExtra("fsd.dishes_id"));
	}

	@Test
	public void merchantDetailAsksToLogInSwitchesTheFavouriteAndStartsShareDialAndTheRest() throws Exception {
		FrameActivity main = main();
		MerchantDetailActivity detail = detail(main, 0);
		assertEquals("美食家", text(detail, R.id.tv_nick));
		// Both buttons are taken before login. The same view objects are checked later, so their
		// state must change on this screen without it being rebuilt.
		View share = barButtons(detail)[0], favourite = barButtons(detail)[1];
		// While logged out, both the favourite and the comment box only show the not-logged-in
		// dialog. Cancel closes it, and the login button starts LoginActivity.
		favourite.performClick();
		assertEquals("未登录", dialogTitle());
		clickDialog("取消");
		detail.findViewById(R.id.et_comment).performClick();
		assertEquals("未登录", dialogTitle());
		clickDialog("登录");
		// next builds the login screen that the dialog started, and logIn fills it in and submits
		// it. The wait below then shows that the open detail screen picks up the user's favourite.
		logIn(next(detail));
		waitFor(favourite::isSelected); // m1 is u1's favourite
		favourite.performClick();
		waitFor(() -> !favourite.isSelected());
		// Switching the favourite off removes m1 from the server's store. A newly opened detail
		// for the same merchant also shows it unselected, so that state comes from the server.
		assertFalse(server.store.favorites.stream().anyMatch(f -> f.id.equals("m1")));
		assertFalse(barButtons(detail(main, 0))[1].isSelected());

		detail.findViewById(R.id.et_comment).performClick();
		assertEquals("m1", started(detail, CommentActivity.class).getStringExtra("fsd.merchant_id"));
		share.performClick();
		// Sharing starts a chooser whose wrapped EXTRA_INTENT carries Const.SHARE_CONTENT as its
		// text.
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Const.SHARE_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		detail.findViewById(R.id.tv_phoneNum).performClick();
		// The phone number starts a tel: URI. The address opens the map with the merchant's
		// latitude, which the map test converts.
		assertEquals("tel:025-84000001", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.tv_address).performClick();
		assertEquals(32.0421, started(detail, MerchantLocationMapActivity.class).getDoubleExtra("fsd.latitude", 0), 1e-9);
		detail.findViewById(R.id.tv_all_comment).performClick();
		assertEquals("m1", started(detail, AllCommentsActivity.class).getStringExtra("fsd.merchant_id"));
		detail.findViewById(R.id.btn_order).performClick();
		assertEquals("m1", started(detail, OrderingActivity.class).getStringExtra("fsd.merchant_id"));
	}

	@Test
	public void dishDetailSwitchesTheFavouriteOnAndHidesOrderingFromTheMenu() throws Exception {
		// Logged in before the splash so that the dish detail can switch the favourite without a
		// dialog.
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
		FrameActivity main = main();
		tab(main, 1);
		waitFor(() -> names(main).size() == 10 && names(main).get(0).equals("盐水鸭"));
		clickRow(main, 0);
		DishesDetailActivity dish = next(main);
		waitFor(() -> text(dish, R.id.tv_merchant_name).equals("金陵小馆"));
		assertEquals("￥48", text(dish, R.id.tv_price));
		View favourite = barButtons(dish)[1];
		favourite.performClick();
		waitFor(favourite::isSelected);
		// The favourite saved for the dish has type 2.
		assertTrue(server.store.favorites.stream().anyMatch(f -> f.id.equals("d101") && f.type == 2));
		// A second detail screen for the same dish starts out selected, so the choice was kept by
		// the server.
		clickRow(main, 0);
		DishesDetailActivity again = next(main);
		waitFor(() -> barButtons(again)[1].isSelected());

		dish.findViewById(R.id.tv_merchant_phoneNum).performClick();
		assertEquals("tel:025-84000001", shadowOf(dish).getNextStartedActivity().getDataString());
		dish.findViewById(R.id.tv_merchant_distance).performClick();
		assertEquals(118.7838, started(dish, MerchantLocationMapActivity.class).getDoubleExtra("fsd.longitude", 0), 1e-9);
		// Holding the store's monitor makes any stub-server code that locks the same object wait.
		// The new screen is therefore built and tapped before its data arrives, and neither
		// ordering nor the map is started.
		synchronized (server.store) { // the detail has not arrived yet
			DishesDetailActivity early = Robolectric.buildActivity(DishesDetailActivity.class,
					new Intent().putExtra("fsd.dishes_id", "d101")).setup().get();
			early.findViewById(R.id.btn_order).performClick();
			early.findViewById(R.id.tv_merchant_distance).performClick();
			assertNull(shadowOf(early).getNextStartedActivity());
		}
		// Opened from the dish list, the order button is visible. The screen opened from a menu
		// image has it GONE.
		assertEquals(View.VISIBLE, dish.findViewById(R.id.btn_order).getVisibility());
		dish.findViewById(R.id.btn_order).performClick();
		OrderingActivity ordering = next(dish);
		ListView menu = (ListView) ordering.findViewById(R.id.lv_dishes);
		// The menu fills asynchronously, so it is awaited before the first row's image is tapped.
		waitFor(() -> menu.getAdapter().getCount() > 0);
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.iv_image).performClick();
		DishesDetailActivity fromMenu = next(ordering);
		assertEquals(View.GONE, fromMenu.findViewById(R.id.btn_order).getVisibility());
	}

	@Test
	public void mapMarksTheMerchantInBd09StopsZoomingAtTheLimitsAndMovesToUserOrMerchant() throws Exception {
		FrameActivity main = main();
		MerchantDetailActivity detail = detail(main, 0);
		detail.findViewById(R.id.tv_address).performClick();
		MerchantLocationMapActivity map = next(detail);
		shadowOf(map.getMainLooper()).idle();
		MapView view = (MapView) map.findViewById(R.id.bmapView);
		// The marker must sit at the merchant's GCJ-02 point converted to BD-09 and truncated to
		// micro-degrees by the int cast. Overlay 1 is taken as the merchant marker.
		LocationConvert.GeoPoint bd = LocationConvert.gcj02ToBd09(new LocationConvert.GeoPoint(32.0421, 118.7838));
		GeoPoint mark = ((ItemizedOverlay<?>) view.getOverlays().get(1)).getItem(0).getPoint();
		assertEquals((int) (bd.latitude * 1e6), mark.getLatitudeE6());
		assertEquals((int) (bd.longitude * 1e6), mark.getLongitudeE6());

		View zoomIn = map.findViewById(R.id.btn_zoom_in), zoomOut = map.findViewById(R.id.btn_zoom_out);
		// Each button is clicked until it turns disabled, which must happen exactly at the map's
		// max and min levels. After a full zoom-out, zoom in is enabled again.
		while (zoomIn.isEnabled())
			zoomIn.performClick();
		assertEquals(view.getMaxZoomLevel(), view.getZoomLevel());
		while (zoomOut.isEnabled())
			zoomOut.performClick();
		assertEquals(view.getMinZoomLevel(), view.getZoomLevel());
		assertTrue(zoomIn.isEnabled());

		// Merchant location centres on the converted marker. User location centres on the raw
		// position given to locate, 32.05 and 118.79 in micro-degrees, without conversion.
		map.findViewById(R.id.btn_merchantLocation).performClick();
		assertEquals(mark.getLatitudeE6(), view.getMapCenter().getLatitudeE6());
		assertEquals(mark.getLongitudeE6(), view.getMapCenter().getLongitudeE6());
		map.findViewById(R.id.btn_userLocation).performClick();
		assertEquals((int) (32.05 * 1e6), view.getMapCenter().getLatitudeE6());
		assertEquals((int) (118.79 * 1e6), view.getMapCenter().getLongitudeE6());
	}

	@Test
	public void allCommentsListTheMerchantsCommentsNewestFirstPageByPage() throws Exception {
		// Ten comments for m1 are added before the app starts, each round one day later, so the
		// last one added sorts first.
		for (int day = 10; day < 20; day++)
			server.store.comments.add(comment("m1", "食客" + day, "2024-06-" + day + " 12:00"));
		FrameActivity main = main();
		MerchantDetailActivity detail = detail(main, 0);
		detail.findViewById(R.id.tv_all_comment).performClick();
		AllCommentsActivity all = next(detail);
		// The first page holds 10 comments. The pull-up brings one more, the oldest, which comes
		// from the stub data.
		waitFor(() -> rows(all).size() == 10);
		View newest = rows(all).get(0);
		assertEquals("食客19 2024-06-19 12:00 烧饼很香", text(newest, R.id.tv_name) + " " + text(newest, R.id.tv_createTime) + " " + text(newest, R.id.tv_note));
		all.onPullUpToRefresh(null);
		waitFor(() -> rows(all).size() == 11);
		assertEquals("盐水鸭很地道，环境也不错，推荐！", text(rows(all).get(10), R.id.tv_note));
	}

	/** A merchant's comment in the server's store */
	static Store.Comment comment(String merchantId, String nick, String time) {
		// rateId carries the merchant id and rateType is 1. Stars and content are fixed, and the
		// content is what the newest-row check reads.
		Store.Comment c = new Store.Comment();
		c.rateType = 1;
		c.rateId = merchantId;
		c.nickName = nick;
		c.time = time;
		c.stars = 3;
		c.content = "烧饼很香";
		return c;
	}
}
