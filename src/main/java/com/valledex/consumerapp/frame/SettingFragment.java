/*
 * Lets the user toggle push notifications and data saving and clear the image cache. The push
 * switch reads and writes a flag in the private "client_preferences" file. The data-saving switch
 * starts from Const.isFlowSaving and writes to the application preferences in Const. The clear
 * button reports the cache directory's size and then clears the image loader's disk cache.
 * Navigation matches the other side-menu pages.
 */
package com.valledex.consumerapp.frame;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.valledex.consumerapp.FrameActivity;
import com.valledex.consumerapp.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseFragment;
import com.rennorio.base.NavigationBar;

import java.io.File;

public class SettingFragment extends BaseFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, NavigationBar.NavigationListener {
	private ToggleButton mPushSwitch;
	private ToggleButton mFlowSavingSwitch;
	private Button mClearCache;

	private SharedPreferences notificationSp;

	@Override
	public View setContenView(LayoutInflater inflater) {
		showNavigationBar(true);
		navigationBar.setRightBtnText("");
		navigationBar.getRightBtn().setBackgroundResource(
				R.drawable.nav_button_menu);
		navigationBar.setListener(this);
		navigationBar.setTitle(R.string.mi_setting);

		return inflater.inflate(R.layout.fr_setting, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mPushSwitch = (ToggleButton) view.findViewById(R.id.tb_push);
		mFlowSavingSwitch = (ToggleButton) view
				.findViewById(R.id.tb_flowSaving);
		mClearCache = (Button) view.findViewById(R.id.btn_clearCache);

		// The push flag defaults to enabled when it was never written.
		notificationSp = getActivity().getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);
		boolean pushEnable = notificationSp.getBoolean(
				"SETTINGS_NOTIFICATION_ENABLED", true);

		// The starting states are set before the listeners are attached, so loading them does not
		// write the preferences back.
		mPushSwitch.setChecked(pushEnable);
		mFlowSavingSwitch.setChecked(Const.isFlowSaving());
		mPushSwitch.setOnCheckedChangeListener(this);
		mFlowSavingSwitch.setOnCheckedChangeListener(this);
		mClearCache.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The switches are matched by identity, and commit writes the change before returning.
		if (buttonView == mPushSwitch) {
			SharedPreferences.Editor editor = notificationSp.edit();
			editor.putBoolean("SETTINGS_NOTIFICATION_ENABLED", isChecked);
			editor.commit();
		} else if (buttonView == mFlowSavingSwitch) {
			SharedPreferences.Editor editor = Const.mApplicationPreferences.edit();
			editor.putBoolean("FlowSavingSwitch", isChecked);
			editor.commit();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mClearCache) {

			File dir = StorageUtils.getCacheDirectory(getActivity());
			// The size is measured before the clear, so the toast reports what is about to be
			// removed.
			String size = Utils.FileSizeUtil.getAutoFileOrFilesSize(dir
					.getAbsolutePath());
			showToast("清除缓存文件 " + size);

			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.clearDiscCache();
		}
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
