// Stand-in for the Baidu location SDK's LocationClient: hands the device's last known position
// (from LocationManager) to its listeners when started and then every scan span while started,
// and once per requestLocation(); not the real library.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption;
	private boolean mStarted;

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mStarted = true;
		postDelivery(0, true);
	}

	public void stop() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void requestLocation() {
		postDelivery(0, false);
	}

	private void postDelivery(long delay, final boolean repeat) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!mStarted)
					return;
				deliver();
				if (repeat && mOption != null && mOption.getScanSpan() >= 1000)
					postDelivery(mOption.getScanSpan(), true);
			}
		}, delay);
	}

	private void deliver() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		// Only cached last known positions are read and no new fix is requested; when none exists
		// no callback runs, while Baidu's SDK reports a location with an error type.
		for (String provider : PROVIDERS) {
			try {
				last = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				last = null;
			}
			if (last != null)
				break;
		}
		if (last == null)
			return;
		BDLocation location = new BDLocation(last);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners))
			listener.onReceiveLocation(location);
	}
}
