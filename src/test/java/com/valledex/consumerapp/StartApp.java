/*
 * Runs the whole start of the app once and prints the main screen's merchants, for looking at the
 * app rather than for assertions. It reuses a server already listening on port 8090, or else
 * starts the stub server with stubs/server/data.json. It then points the stored setting at that
 * server and fixes the location through AppSupport's geocoder shadow. From there it goes from
 * splash, through the guide if it is shown, to the main screen.
 */
package com.valledex.consumerapp;

import static com.valledex.consumerapp.AppSupport.locate;
import static com.valledex.consumerapp.AppSupport.next;
import static com.valledex.consumerapp.AppSupport.swipe;
import static com.valledex.consumerapp.AppSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rennorio.Const;
import com.valledex.consumerapp.activities.GuideActivity;
import com.valledex.consumerapp.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.Socket;

import stubserver.ConsumerServer;

/**
 * Starts the app as its host would: the server replacement on 127.0.0.1:8090 when none runs there,
 * the device located in Nanjing, the launcher activity from the manifest, the guide on a first
 * run, then prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppSupport.HostGeocoder.class)
public class StartApp {
	private static final int PORT = 8090;

	@Test
	public void start() throws Exception {
		ConsumerServer server = null;
		// A successful connect means a server already listens there; only a failed connect starts
		// the stub, and only then is server set.
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			System.out.println("Using the server running on port " + PORT);
		} catch (java.io.IOException e) {
			server = ConsumerServer.start(PORT, "stubs/server/data.json");
		}
		Const.setting.service_url = "http://127.0.0.1:" + PORT + "/service";
		// Saved so that the app reads this address from its setting when it starts.
		Const.setting.mSave();
		locate(32.05, 118.79, "南京市");

		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		waitFor(() -> splash.isFinishing());
		Activity screen = next(splash);
		// The guide appears only on a first run; three half-width swipes take it past its last
		// page.
		if (screen instanceof GuideActivity) {
			System.out.println("First run: " + screen.getClass().getSimpleName());
			View pager = screen.findViewById(R.id.pager);
			swipe(pager, pager.getWidth() / 2);
			swipe(pager, pager.getWidth() / 2);
			swipe(pager, pager.getWidth() / 2);
			screen = next(screen);
		}
		Activity main = screen;
		// Waits for more than two rows before printing; the loop below skips the list's header and
		// footer views.
		waitFor(() -> ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView().getCount() > 2);

		System.out.println("Activity: " + main.getClass().getName());
		System.out.println("Title: " + main.getTitle() + "   City: " + Const.ServiceLocation.cityName);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		ListAdapter rows = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < rows.getCount() - list.getFooterViewsCount(); i++) {
			View row = rows.getView(i, null, list);
			System.out.println("  " + text(row, R.id.tv_name) + " | " + text(row, R.id.tv_avgCost) + " | "
					+ text(row, R.id.tv_businessHours) + " | " + text(row, R.id.tv_distance));
		}
		// Stops only a stub started here, never a server that was already running.
		if (server != null) {
			server.stop();
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
