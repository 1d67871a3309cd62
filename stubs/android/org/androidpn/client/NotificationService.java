// Stand-in for the androidpn push client's NotificationService: an empty service with no push
// connection, not the real library.
package org.androidpn.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
