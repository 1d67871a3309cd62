/*
 * Base for the app's Robolectric tests: before each test it resets the static session, location
 * and list state that Const, ConsumerApplication and the fragments keep, starts a ConsumerServer
 * on the stub data and makes its URL the service URL, and it stops the server after each test. The
 * helpers then drive the app as a user and the host would. locate fakes GPS and geocoding, and
 * waitFor pumps the main looper until async work lands. The dialog, toast, text and list helpers
 * read the screen. next and viaHost build the activity that another one started, from a parcelled
 * copy of its intent.
 */
package com.valledex.consumerapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rennorio.Const;
import com.valledex.consumerapp.activities.LoginActivity;
import com.rennorio.net.HttpTask;
import com.valledex.consumerapp.fragments.DishesFragment;
import com.valledex.consumerapp.fragments.MerchantFragment;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import stubserver.ConsumerServer;

/**
 * Test helpers: a fresh server replacement per test, the app pointed at it, waits for HttpTask,
 * and the alert dialog's buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppSupport.HostGeocoder.class)
public abstract class AppSupport {
	/** The device's geocoder, answering with the address the host gave */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Static so locate can set it without a geocoder instance; startServer empties it again so
		 * one test's city never reaches the next.
		 */
		static List<Address> addresses = Collections.emptyList();

		/**
		 * Only getFromLocation is replaced. It ignores the coordinates and maxResults and returns
		 * the whole list, so an empty list means no address is found.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	protected ConsumerServer server;

	@Before
	public void startServer() throws Exception {
		// These are static fields, which outlive a test in the same JVM, so each is put back to
		// its starting value before any screen is built.
		Const.user = null;
		Const.userData = null;
		Const.locationAddress = null;
		Const.ServiceLocation.cityId = Const.ServiceLocation.cityName = null;
		Const.ServiceLocation.disId = Const.ServiceLocation.disName = null;
		Const.ServiceLocation.regionId = Const.ServiceLocation.regionName = null;
		ConsumerApplication.IS_INIT_SUCCESS = false;
		HostGeocoder.addresses = Collections.emptyList();
		MerchantFragment.positionSeq = MerchantFragment.assessSeq = -1;
		DishesFragment.positionSeq = -1;
		DishesFragment.assessSeq = 0;
		// A fresh cookie store drops any session that an earlier login left in HttpTask.
		HttpTask.cookieStore = new BasicCookieStore();
		// The service URL is taken from the started server rather than fixed, so the app reaches
		// this test's instance. It is set before mSave so that what mSave writes carries it.
		server = ConsumerServer.start(0, "stubs/server/data.json");
		Const.setting.service_url = server.serviceUrl();
		Const.setting.mSave();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds, for at most 10 s */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds with a 20 ms sleep give the 10 s limit. The looper is idled in each round
		// because Robolectric runs tasks posted to the main looper only when it is idled.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// A last check instead of a bare failure, so a condition that turned true during the final
		// sleep still passes.
		assertTrue("timed out", condition.call());
	}

	/** Gives the device a position and its address, as the host does */
	public static void locate(double latitude, double longitude, String city) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The position becomes the GPS provider's last known location, while the address goes to
		// HostGeocoder. Both the coordinates and the city the app looks up therefore come from
		// these arguments.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Address address = new Address(Locale.CHINA);
		address.setLocality(city);
		address.setAddressLine(0, city + "中山路1号");
		HostGeocoder.addresses = Collections.singletonList(address);
		// the location client's next scan
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** Drags the view leftwards by dx pixels, as a finger does */
	public static void swipe(View view, int dx) {
		// All events share the down time t; the moves come 10 ms apart and the up comes at 120 ms.
		// With dx 200 the finger starts 10 px inside the right edge at mid height, steps to x-20,
		// x-40 and so on, and ends 200 px left.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() - 10, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x - dx * step / 10f, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - dx, y, 0));
		// Forty 20 ms frames, 800 ms in all, advance the clock and call computeScroll each time,
		// so a scroll that settles after the finger lifts can finish.
		for (int frame = 0; frame < 40; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			view.computeScroll();
		}
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The latest alert's title, or null while the latest dialog is no alert */
	public static String dialogTitle() {
		// A missing dialog and a dialog without an alertTitle view both give null.
		TextView title = dialog() == null ? null : (TextView) dialog().findViewById(R.id.alertTitle);
		return title == null ? null : title.getText().toString();
	}

	/** Clicks the latest alert's button with that text */
	public static void clickDialog(String text) {
		// Only the three alert button ids are searched, in this order. Hidden buttons are skipped,
		// and the text must match exactly.
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3 }) {
			Button b = (Button) dialog().findViewById(id);
			if (b.getVisibility() == View.VISIBLE && text.contentEquals(b.getText())) {
				b.performClick();
				// Idling lets the dismissal, and whatever the click posted, run before the caller
				// checks the screen.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The intent as the host hands it on: through a parcel, so extras arrive as copies */
	public static Intent viaHost(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// After writing, the position sits at the end, so it is reset before reading. A field that
		// writeToParcel leaves out arrives missing, as it would on a device.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Logs in on that login screen, as a user does */
	public static void logIn(LoginActivity login, String phone, String password) throws Exception {
		// Cleared first so that a toast from before the click cannot end the wait at once.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.et_phoneNum)).setText(phone);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_signIn).performClick();
		// Success shows as the screen finishing and failure as any toast. Either one ends the
		// wait, so callers check which happened.
		waitFor(() -> login.isFinishing() || toast() != null);
	}

	/** Logs in with the demo account */
	public static void logIn(LoginActivity login) throws Exception {
		logIn(login, "13800000000", "123456");
	}

	public static void logIn() throws Exception {
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
	}

	public static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	public static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The pull-to-refresh list inside that view */
	public static ListView list(View parent) {
		return ((PullToRefreshListView) parent.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	public static ListView list(Activity activity) {
		return list(activity.getWindow().getDecorView());
	}

	/** Starts the activity that this one started last, as the host does */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		// getNextStartedActivity pops the intent from the shadow's queue, so each start is handed
		// out once. The cast to T is unchecked: a caller that expects another type gets a
		// ClassCastException where it stores the result.
		Intent intent = viaHost(shadowOf(from).getNextStartedActivity());
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}
}
