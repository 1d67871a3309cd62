// Stand-in for the Baidu map SDK's MapController: changes a MapView's zoom level and centre and
// reports each change, not the real library.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public boolean zoomIn() {
		if (mMapView.mZoom >= MapView.MAX_ZOOM)
			return false;
		mMapView.mZoom++;
		mMapView.reportStatus();
		return true;
	}

	public boolean zoomOut() {
		if (mMapView.mZoom <= MapView.MIN_ZOOM)
			return false;
		mMapView.mZoom--;
		mMapView.reportStatus();
		return true;
	}

	/** Clamped to the map's zoom limits. */
	public void setZoom(int level) {
		mMapView.mZoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, level));
		mMapView.reportStatus();
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.reportStatus();
	}

	/**
	 * Jumps at once with no animation, while Baidu's SDK animates the move.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
