/*
 * Shows an about screen: it turns on the shared navigation bar with a menu-icon right button and
 * the about title, inflates the about layout, then fills the version label with "v" plus
 * Const.VERSION_NAME. Back returns the host activity to the main fragment, the right button
 * toggles the activity's menu, and the left button does nothing.
 */
package com.valledex.consumerapp.frame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valledex.consumerapp.FrameActivity;
import com.valledex.consumerapp.R;
import com.rennorio.Const;
import com.rennorio.base.BaseFragment;
import com.rennorio.base.NavigationBar;

public class AboutFragment extends BaseFragment implements NavigationBar.NavigationListener {

	private TextView version;

	@Override
	public View setContenView(LayoutInflater inflater) {

		showNavigationBar(true);
		// The text is cleared so the button shows only the menu drawable set next.
		navigationBar.setRightBtnText("");
		navigationBar.getRightBtn().setBackgroundResource(
				R.drawable.nav_button_menu);
		navigationBar.setListener(this);
		navigationBar.setTitle(R.string.mi_about);

		return inflater.inflate(R.layout.fr_about, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		version=(TextView) view.findViewById(R.id.tv_versionName);
		version.setText("v"+Const.VERSION_NAME);
	}

	@Override
	public void onBackAction(NavigationBar nav) {
		((FrameActivity) getActivity()).changeContent(MainFragment.class);
	}

	@Override
	public void onLeftBtnAction(NavigationBar nav) {
	}

	@Override
	public void onRightBtnAction(NavigationBar nav) {
		((FrameActivity) getActivity()).getMenu().toggle();
	}
}
