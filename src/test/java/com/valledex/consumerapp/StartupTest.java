package com.valledex.consumerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rennorio.Const;
import com.valledex.consumerapp.activities.GuideActivity;
import com.valledex.consumerapp.activities.SplashActivity;
import com.valledex.sqlite.CityStructure;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** J1 start, J2 update, J3 guide, J29 service address, J30 notification */
public class StartupTest extends AppSupport {

	private SplashActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	@Test
	public void withNoServerTheStartShowsTheInitFailure() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Const.setting.service_url = "http://127.0.0.1:" + port + "/service";
		Const.setting.mSave();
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
		assertEquals("南京", Const.ServiceLocation.cityName);
		assertEquals(4, CityStructure.getDetail().citys().size());
		assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(Const.ZhaoChi.imageUrlPrefix);
	}
}
