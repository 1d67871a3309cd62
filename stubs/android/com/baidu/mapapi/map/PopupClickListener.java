// Stand-in for the Baidu map SDK's PopupClickListener: told of popup clicks, not the real
// library.
package com.baidu.mapapi.map;

public interface PopupClickListener {
	void onClickedPopup(int index);
}
