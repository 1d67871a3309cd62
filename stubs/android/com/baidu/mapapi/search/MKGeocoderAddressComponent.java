// Stand-in for the Baidu map SDK's MKGeocoderAddressComponent: the city of an address, not the
// real library.
package com.baidu.mapapi.search;

public class MKGeocoderAddressComponent {
	public String city;
}
