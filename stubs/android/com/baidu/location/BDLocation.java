// Stand-in for the Baidu location SDK's BDLocation: a position copied from an
// android.location.Location, not the real library.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final float mDerect;

	public BDLocation(Location location) {
		// Copied unconverted, whereas Baidu's SDK converts to the requested coordinate type.
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mRadius = location.getAccuracy();
		mDerect = location.getBearing();
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public float getDerect() {
		return mDerect;
	}
}
