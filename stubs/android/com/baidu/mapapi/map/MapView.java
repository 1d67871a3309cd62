// Stand-in for the Baidu map SDK's MapView: a plain FrameLayout that holds overlays, a zoom
// level and a centre but draws no map; not the real library.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 19;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final List<MKMapStatusChangeListener> mStatusListeners = new ArrayList<MKMapStatusChangeListener>();
	private final MapController mController = new MapController(this);
	private boolean mBuiltInZoomControls;
	int mZoom = 12;
	GeoPoint mCenter = new GeoPoint(0, 0);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public int getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	/**
	 * Only stored; no zoom buttons appear, unlike Baidu's MapView.
	 */
	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	public void regMapStatusChangeListener(MKMapStatusChangeListener listener) {
		mStatusListeners.add(listener);
	}

	public void refresh() {
		invalidate();
	}

	/**
	 * Lifecycle calls do nothing here; Baidu's MapView pauses, resumes and frees its renderer.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void destroy() {
	}

	/** Tells the status listeners the current zoom and centre. */
	void reportStatus() {
		MKMapStatus status = new MKMapStatus();
		status.zoom = mZoom;
		status.targetGeo = mCenter;
		for (MKMapStatusChangeListener listener : new ArrayList<MKMapStatusChangeListener>(mStatusListeners))
			listener.onMapStatusChange(status);
	}
}
