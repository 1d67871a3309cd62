// Stand-in for the androidpn push client's ServiceManager: starts the notification service
// unless notifications are switched off, not the real library.
package org.androidpn.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ServiceManager {
	private final Context mContext;
	private int mNotificationIcon;

	public ServiceManager(Context context) {
		mContext = context;
	}

	public void setNotificationIcon(int iconId) {
		// Kept only in this field; androidpn saves it to shared preferences.
		mNotificationIcon = iconId;
	}

	public void startService() {
		SharedPreferences prefs = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		if (prefs.getBoolean("SETTINGS_NOTIFICATION_ENABLED", true))
			mContext.startService(new Intent(mContext, NotificationService.class));
	}
}
