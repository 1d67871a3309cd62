// Stand-in for the Baidu map SDK's MKMapStatusChangeListener: told of zoom / centre changes,
// not the real library.
package com.baidu.mapapi.map;

public interface MKMapStatusChangeListener {
	void onMapStatusChange(MKMapStatus status);
}
