/*
 * Shows a static cooperation page with the same navigation setup as the other side-menu pages: a
 * menu icon on the right, its own title, back to the main fragment, and the right button toggling
 * the activity's menu.
 */
package com.valledex.consumerapp.frame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.valledex.consumerapp.FrameActivity;
import com.valledex.consumerapp.R;
import com.rennorio.base.BaseFragment;
import com.rennorio.base.NavigationBar;

public class CoorperationFragment extends BaseFragment implements
		NavigationBar.NavigationListener {

	@Override
	public View setContenView(LayoutInflater inflater) {
		showNavigationBar(true);
		navigationBar.setRightBtnText("");
		navigationBar.getRightBtn().setBackgroundResource(
				R.drawable.nav_button_menu);
		navigationBar.setListener(this);
		navigationBar.setTitle(R.string.mi_coorperation);
		return inflater.inflate(R.layout.fr_coorperation, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Nothing is bound here; the inflated layout is shown as it is.
		super.onViewCreated(view, savedInstanceState);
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
