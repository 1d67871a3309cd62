/*
 * Lets the user view and change the service address. The field is filled from Const.SERVICE_URL,
 * and a nonempty entry is written to Const.setting.service_url and persisted with mSave.
 */
package com.valledex.consumerapp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valledex.consumerapp.R;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;

public class SettingActivity extends BaseActivity implements View.OnClickListener{
	EditText serviceUrl;
	Button save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_setting);
		serviceUrl = (EditText) findViewById(R.id.et_serviceUrl);
		serviceUrl.setText(Const.SERVICE_URL);
		save = (Button) findViewById(R.id.btn_save);
		save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String url = serviceUrl.getText().toString();
		Utils.hideKeyBoard(serviceUrl);
		// Empty input returns silently, keeping the previous setting and showing no toast.
		if(Utils.isStringEmpty(url)) {
			return;
		}
		Const.setting.service_url = url;
		Const.setting.mSave();
		showToast("保存成功");
	}
}
