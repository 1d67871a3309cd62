/*
 * Stored ActiveAndroid setting whose service URL is copied into the global Const.SERVICE_URL.
 */
package com.valledex.sqlite;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.rennorio.Const;

@Table(name = "setting")
public class Setting extends Model {
	/**
	 * 接口服务地址
	 */
	@Column(name = "service_url")
	public String service_url;

	public void validateSetting() {
		Const.SERVICE_URL = service_url;
	}

	/**
	 * Saves first and then applies the URL, so the global value matches the stored row.
	 */
	public void mSave() {
		super.save();
		validateSetting();
	}
}
