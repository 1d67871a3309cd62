// Stand-in for the Baidu location SDK's LocationClientOption: stores the settings, not the real
// library.
package com.baidu.location;

public class LocationClientOption {
	private boolean mOpenGps;
	private String mCoorType;
	private int mScanSpan;

	/**
	 * Stored only; LocationClient here never reads it.
	 */
	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public int getScanSpan() {
		return mScanSpan;
	}
}
