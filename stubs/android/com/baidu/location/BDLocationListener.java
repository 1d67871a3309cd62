// Stand-in for the Baidu location SDK's BDLocationListener: receives positions, not the real
// library.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
