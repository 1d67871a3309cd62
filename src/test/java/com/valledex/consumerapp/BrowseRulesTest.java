/*
 * Tests the rules that browsing rests on: GCJ-02/BD-09 coordinate conversion, distance and
 * file-size text, merchant list paging, city lookup by name, and the merchant and dish
 * Parcelables. Only the paging test builds the app against the stub server.
 */
package com.valledex.consumerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;

import com.rennorio.Const;
import com.rennorio.LocationConvert;
import com.rennorio.LocationConvert.GeoPoint;
import com.rennorio.Utils;
import com.valledex.consumerapp.fragments.MerchantListFragment;
import com.valledex.sqlite.CityStructure;
import com.valledex.sqlite.GetDishesList;
import com.valledex.sqlite.GetMerchantList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules browsing rests on: coordinates, formats, paging, city names, parcels */
public class BrowseRulesTest extends AppSupport {

	@Test
	public void locationConvertMatchesBaidusOffsetAndRoundTrips() {
		// Tiananmen: GCJ-02 39.908823,116.397470 is BD-09 39.915119,116.403963 (within ~15 m)
		GeoPoint bd = LocationConvert.gcj02ToBd09(new GeoPoint(39.908823, 116.397470));
		// The forward conversion is checked to 1.5e-4 degrees, but the way back must land within
		// 1e-5 of the start.
		assertEquals(39.915119, bd.latitude, 1.5e-4);
		assertEquals(116.403963, bd.longitude, 1.5e-4);
		GeoPoint back = LocationConvert.bd09ToGcj02(bd);
		assertEquals(39.908823, back.latitude, 1e-5);
		assertEquals(116.397470, back.longitude, 1e-5);
	}

	@Test
	public void distancesAndFileSizesAreFormattedByTheirUnit() {
		// Below 1000 metres the text stays in metres. From 1000 on it is kilometres with one
		// decimal, so 2468 becomes 2.468 and is shown as 2.5km.
		assertEquals("999m", Utils.formatDistance(999));
		assertEquals("1.0km", Utils.formatDistance(1000));
		assertEquals("2.5km", Utils.formatDistance(2468));
		// Each factor of 1024 moves up one unit, shown with two decimals. 1536/1024 = 1.5 gives
		// 1.50KB, and 3L<<20 is 3×1048576 bytes. The shifts are done on longs because 2<<30 as an
		// int overflows to a negative number.
		assertEquals("1023B", Utils.formatFileSize(1023));
		assertEquals("1.50KB", Utils.formatFileSize(1536));
		assertEquals("3.00MB", Utils.formatFileSize(3L << 20));
		assertEquals("2.00GB", Utils.formatFileSize(2L << 30));
	}

	@Test
	public void pullingUpAppendsUntilTheLastPageAndEveryReloadReplaces() throws Exception {
		// Set before the activity is built so that the first load asks for city 1. Its first page
		// holds 10 merchants, and the second page brings the total to 12.
		Const.ServiceLocation.cityId = "1";
		FrameActivity main = Robolectric.buildActivity(FrameActivity.class).setup().get();
		MerchantListFragment list = BrowseTest.fragment(main, MerchantListFragment.class);
		waitFor(() -> list.getCount() == 10);
		list.onPullUpToRefresh(null);
		waitFor(() -> list.getCount() == 12);
		list.onPullUpToRefresh(null);
		assertEquals(2, list.getPageNo()); // nothing asked past the last page
		list.onPullDownToRefresh(null);
		// A pull-down replaces the rows with page 1 again instead of appending to them.
		waitFor(() -> list.getCount() == 10);
		list.onPullUpToRefresh(null);
		waitFor(() -> list.getCount() == 12);
		main.sendBroadcast(new Intent("fsd.action.refresh_merchant_list")); // setPageNo(0), then a reload
		waitFor(() -> list.getCount() == 10 && list.getPageNo() == 1);
	}

	@Test
	public void cityNamesMatchByPrefixEitherWay() {
		CityStructure.Detail cities = Const.fromJson("{\"detail\":{\"dataList\":[{\"cityName\":\"南京\"},{\"cityName\":\"上海\"}]}}",
				CityStructure.class).detail;
		// "南京市" finds 南京 because the query starts with the name. "上" finds 上海 because the name
		// starts with the query. A name that matches neither way gives null.
		assertEquals("南京", cities.getCityByName("南京市").cityName);
		assertEquals("上海", cities.getCityByName("上").cityName);
		assertNull(cities.getCityByName("广州市"));
	}

	@Test
	public void merchantAndDishParcelsKeepEveryField() {
		GetMerchantList.Merchant m = new GetMerchantList.Merchant();
		m.merchantId = "m1";
		m.merchantName = "金陵小馆";
		m.image = "m1.png";
		m.hours = "10:00-22:00";
		m.stars = 4.5f;
		m.taste = 4.6f;
		m.service = 4.4f;
		m.environment = 4.3f;
		m.averageSpend = 68;
		m.distance = 180;
		GetMerchantList.Merchant m2 = roundTrip(m, GetMerchantList.Merchant.CREATOR);
		// averageSpend prints as 68.0, so it holds a floating-point value, while distance prints
		// as a whole number.
		assertEquals("m1 金陵小馆 m1.png 10:00-22:00 4.5 4.6 4.4 4.3 68.0 180", m2.merchantId + " " + m2.merchantName + " " + m2.image + " "
				+ m2.hours + " " + m2.stars + " " + m2.taste + " " + m2.service + " " + m2.environment + " " + m2.averageSpend + " " + m2.distance);

		GetDishesList.Dishes d = new GetDishesList.Dishes();
		d.dishesId = "d101";
		d.dishesName = "盐水鸭";
		d.image = "d101.png";
		d.material = "鸭";
		d.company = "份";
		d.stars = 4.6f;
		d.price = 48.5f;
		d.sales = 120;
		d.number = 2;
		d.distance = 180;
		GetDishesList.Dishes d2 = roundTrip(d, GetDishesList.Dishes.CREATOR);
		// price() is expected to join the price and the unit held in company as "48.5/份".
		assertEquals("d101 盐水鸭 d101.png 鸭 48.5/份 4.6 120 2 180", d2.dishesId + " " + d2.dishesName + " " + d2.image + " "
				+ d2.material + " " + d2.price() + " " + d2.stars + " " + d2.sales + " " + d2.number + " " + d2.distance);
	}

	private static <T extends android.os.Parcelable> T roundTrip(T value, android.os.Parcelable.Creator<T> creator) {
		Parcel p = Parcel.obtain();
		value.writeToParcel(p, 0);
		// Reading must start from the beginning again, or the creator would read past the written
		// data.
		p.setDataPosition(0);
		T copy = creator.createFromParcel(p);
		p.recycle();
		return copy;
	}
}
