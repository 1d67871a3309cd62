// Stand-in for the Baidu map SDK's MKSearch: reverse geocoding through android.location.Geocoder,
// answered synchronously; not the real library.
package com.baidu.mapapi.search;

import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.util.List;

public class MKSearch {
	private BMapManager mManager;
	private MKSearchListener mListener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mManager = manager;
		mListener = listener;
		return true;
	}

	/** Calls onGetAddrResult(info, 0) with the first address, or (null, 100) when there is none. */
	public void reverseGeocode(GeoPoint point) {
		List<Address> addresses;
		try {
			// Blocks the calling thread and calls back before returning, whereas Baidu's search
			// answers asynchronously.
			addresses = new Geocoder(mManager.getContext()).getFromLocation(
					point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6, 1);
		} catch (IOException e) {
			addresses = null;
		}
		if (addresses == null || addresses.isEmpty()) {
			mListener.onGetAddrResult(null, 100);
			return;
		}
		Address address = addresses.get(0);
		MKAddrInfo info = new MKAddrInfo();
		info.strAddr = address.getAddressLine(0);
		info.addressComponents = new MKGeocoderAddressComponent();
		info.addressComponents.city = address.getLocality();
		mListener.onGetAddrResult(info, 0);
	}
}
