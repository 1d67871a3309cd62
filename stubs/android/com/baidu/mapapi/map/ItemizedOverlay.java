// Stand-in for the Baidu map SDK's ItemizedOverlay: a list of marker items, draws nothing; not
// the real library.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {
	private final Drawable mMarker;
	private final MapView mMapView;
	private final List<T> mItems = new ArrayList<T>();

	public ItemizedOverlay(Drawable marker, MapView mapView) {
		mMarker = marker;
		mMapView = mapView;
	}

	/**
	 * Stored only; nothing is drawn, unlike Baidu's overlay, which shows the marker.
	 */
	public void addItem(T item) {
		mItems.add(item);
	}

	public T getItem(int index) {
		return mItems.get(index);
	}

	public int size() {
		return mItems.size();
	}

	protected boolean onTap(int index) {
		return false;
	}
}
