/*
 * Supplies TabHost with placeholder content for every tab.
 */
package com.valledex.consumerapp.components;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * An empty tab content: the tab's page is shown elsewhere.
 */
public class DummyTabContent implements TabHost.TabContentFactory {
	private Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		// Returns a new blank View on every call, whatever the tag.
		return new View(mContext);
	}
}
