// Stand-in for the Baidu map SDK's MKAddrInfo: a reverse-geocoded address, not the real library.
package com.baidu.mapapi.search;

public class MKAddrInfo {
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents;
}
