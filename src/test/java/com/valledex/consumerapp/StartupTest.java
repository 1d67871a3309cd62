/*
 * Covers the start of the app against the stub server: init failure, the first run with city
 * caching and the guide, optional and forced updates, the saved service address, and the
 * notification that opens the messages tab. Each test first changes server.store or Const to
 * choose a path, then starts SplashActivity from the manifest's launch intent via launch().
 * Because the start runs in the background, each test then waits for the splash to finish or for a
 * dialog to appear.
 */
package com.valledex.consumerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.activeandroid.query.Select;
import com.rennorio.Const;
import com.valledex.consumerapp.activities.GuideActivity;
import com.valledex.consumerapp.activities.SettingActivity;
import com.valledex.consumerapp.activities.SplashActivity;
import com.valledex.sqlite.CityStructure;
import com.valledex.sqlite.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;

/** Start, update, guide, service address, notification */
public class StartupTest extends AppSupport {

	private SplashActivity launch() {
		// Uses the manifest's launch intent, so the splash receives the same intent a launcher
		// sends.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	@Test
	public void withNoServerTheStartShowsTheInitFailure() throws Exception {
		int port;
		// Binds a free port and closes it at once, so nothing listens there and the init request
		// fails.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Const.setting.service_url = "http://127.0.0.1:" + port + "/service";
		Const.setting.mSave();
		// The setting is a single row with id 1, the same row the service-address test reads back.
		assertEquals(Long.valueOf(1), Const.setting.getId());
		launch();
		waitFor(() -> dialog() != null);
		assertEquals("初始化失败", dialogTitle());
	}

	@Test
	public void firstStartCachesTheCitiesPicksTheLocatedCityAndShowsTheGuide() throws Exception {
		locate(32.05, 118.79, "南京市");
		SplashActivity splash = launch();
		waitFor(() -> splash.isFinishing());
		// The located 南京市 is matched to the city 南京 from the server's list, and all four cities
		// are cached.
		assertEquals("南京", Const.ServiceLocation.cityName);
		assertEquals(4, CityStructure.getDetail().citys().size());
		assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(Const.ZhaoChi.imageUrlPrefix);
	}

	@Test
	public void swipingPastTheGuideOpensTheMainScreenAndLaterStartsSkipIt() throws Exception {
		SplashActivity splash = launch();
		waitFor(() -> splash.isFinishing());
		GuideActivity guide = next(splash);
		View pager = guide.findViewById(R.id.pager);
		for (int page = 0; page < 3; page++) {
			swipe(pager, pager.getWidth() / 2);
		}
		assertTrue(guide.isFinishing());
		assertEquals(FrameActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		// No second activity was started after the main screen.
		assertNull(shadowOf(guide).getNextStartedActivity());
		// The guide's version is stored, which lets later starts skip the guide.
		assertEquals(Const.VERSION_CODE, Const.mApplicationPreferences.getInt("guide_version", 0));

		// a later start: the cached city structure's md5 matches, so the cache stays
		CityStructure.Detail cached = CityStructure.getDetail();
		// Cleared so that the second splash runs the init again rather than relying on the first.
		ConsumerApplication.IS_INIT_SUCCESS = false;
		SplashActivity again = launch();
		waitFor(() -> again.isFinishing());
		assertEquals(FrameActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// Same row id: the cached structure was kept, not stored again.
		assertEquals(cached.getId(), CityStructure.getDetail().getId());
	}

	@Test
	public void anOptionalUpdateCanBeSkipped() throws Exception {
		// A higher version without the force flag offers the update with a skip button.
		server.store.update.version = "1.1";
		SplashActivity splash = launch();
		waitFor(() -> dialog() != null);
		assertEquals("有新版本1.1", dialogTitle());
		clickDialog("暂不");
		waitFor(() -> splash.isFinishing());
		assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aForcedUpdateDownloadsTheFileAndOpensIt() throws Exception {
		// The download goes to external storage, at the path that Const holds.
		Const.UPDATE_FILE_PATH = Environment.getExternalStorageDirectory() + "/consumerapp/update.apk";
		server.store.update.version = "2.0";
		server.store.update.isForce = 1;
		SplashActivity splash = launch();
		waitFor(() -> dialog() != null);
		// A forced update hides the second button, leaving only the update choice.
		assertEquals(View.GONE, dialog().findViewById(R.id.button2).getVisibility());
		clickDialog("更新");
		waitFor(() -> splash.isFinishing());
		Intent open = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.android.package-archive", open.getType());
		// The downloaded file must be exactly as long as the server's file.
		assertEquals(server.store.updateFile.length, new File(Const.UPDATE_FILE_PATH).length());
	}

	@Test
	public void aFileOfTheWrongSizeEndsInTheErrorAlert() throws Exception {
		Const.UPDATE_FILE_PATH = Environment.getExternalStorageDirectory() + "/consumerapp/update.apk";
		server.store.update.version = "1.1";
		launch();
		waitFor(() -> dialog() != null);
		// Replaced after the update dialog is shown, so the download no longer matches what the
		// check answered and ends in the error dialog.
		server.store.updateFile = new byte[100];
		clickDialog("更新");
		waitFor(() -> "出错啦".equals(dialogTitle()));
	}

	@Test
	public void theServiceAddressIsSavedAndUsed() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		EditText url = setting.findViewById(R.id.et_serviceUrl);
		assertEquals(server.serviceUrl(), url.getText().toString());
		// A blank address is not saved: the service URL stays the server's.
		url.setText("  ");
		setting.findViewById(R.id.btn_save).performClick();
		assertEquals(server.serviceUrl(), Const.SERVICE_URL);
		url.setText("http://127.0.0.1:1/service");
		setting.findViewById(R.id.btn_save).performClick();
		assertEquals("保存成功", toast());
		assertEquals("http://127.0.0.1:1/service", Const.SERVICE_URL);
		// Read straight from the database row to prove the save persisted.
		Setting stored = new Select().from(Setting.class).where("id = 1").executeSingle();
		assertEquals("http://127.0.0.1:1/service", stored.service_url);
	}

	@Test
	public void aNotificationBringsTheMessagesTab() throws Exception {
		ActivityController<FrameActivity> frame = Robolectric.buildActivity(FrameActivity.class).setup();
		waitFor(() -> frame.get().findViewById(android.R.id.tabhost) != null);
		// A notification delivered to the running frame switches it to tab 2 and asks for a login.
		frame.newIntent(new Intent().putExtra("NOTIFICATION_ID", "7"));
		waitFor(() -> dialog() != null);
		TabHost tabs = frame.get().findViewById(android.R.id.tabhost);
		assertEquals(2, tabs.getCurrentTab());
		assertEquals("未登录", dialogTitle());
		assertFalse(frame.get().isFinishing());

		// the same from a side page
		frame.get().getMenu().findViewById(R.id.i_helps).performClick();
		// The help page replaces the tab host; the next notification must bring the tab host back,
		// on tab 2.
		waitFor(() -> frame.get().findViewById(android.R.id.tabhost) == null);
		frame.newIntent(new Intent().putExtra("NOTIFICATION_ID", "8"));
		waitFor(() -> frame.get().findViewById(android.R.id.tabhost) != null);
		assertEquals(2, ((TabHost) frame.get().findViewById(android.R.id.tabhost)).getCurrentTab());
	}
}
