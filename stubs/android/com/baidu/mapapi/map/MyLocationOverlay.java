// Stand-in for the Baidu map SDK's MyLocationOverlay: holds the device position to mark, draws
// nothing; not the real library.
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {
	private final MapView mMapView;
	private LocationData mData;
	private boolean mCompassEnabled;

	public MyLocationOverlay(MapView mapView) {
		mMapView = mapView;
	}

	public void setData(LocationData data) {
		mData = data;
	}

	public LocationData getMyLocation() {
		return mData;
	}

	public void enableCompass() {
		// Flag only; no compass is drawn, unlike Baidu's.
		mCompassEnabled = true;
	}

	protected boolean dispatchTap() {
		return false;
	}
}
