// Stand-in for the Baidu map SDK's BMapManager: only keeps the context, not the real library.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final Context mContext;

	public BMapManager(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void destroy() {
	}
}
