/*
 * Keeps the Baidu MapView in step with the activity: the view is found in setContentView, then
 * paused, resumed and destroyed along with the screen.
 */
package com.rennorio.base;

import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.valledex.consumerapp.R;

/**
 * A screen whose layout holds the map view bmapView; the map follows the screen's life cycle.
 */
public class BaseMapActivity extends BaseActivity {
	protected MapView mMapView;
	protected MapController mMapController;

	@Override
	public void setContentView(int layoutResID) {
		// The layout must contain bmapView, and this must be called in onCreate, because the
		// life-cycle methods below use mMapView without a null check.
		super.setContentView(layoutResID);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}
}
