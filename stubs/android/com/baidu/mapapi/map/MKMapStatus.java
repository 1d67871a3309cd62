// Stand-in for the Baidu map SDK's MKMapStatus: the map's zoom level and centre, not the real
// library.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKMapStatus {
	public float zoom;
	public GeoPoint targetGeo;
}
