// Stand-in for the Baidu map SDK's PopupOverlay: a popup that is never drawn, not the real
// library.
package com.baidu.mapapi.map;

public class PopupOverlay extends Overlay {
	private final MapView mMapView;
	private final PopupClickListener mListener;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		mMapView = mapView;
		mListener = listener;
	}

	/**
	 * Empty here; nothing is ever shown.
	 */
	public void hidePop() {
	}
}
