/*
 * Holds the process-wide state every screen reads and writes as static fields, plus a few device
 * and map helpers. mApplication must be set before IMEI, IMSI or getBMapManager run, because they
 * use it without a null check and would throw NullPointerException. user and userData carry the
 * current account to every screen. BaseActivity reads SERVICE_URL for each request and
 * ZhaoChi.imageUrlPrefix for each web image. The one map manager is built on first use and
 * released by destoryMapManager, after which the next get builds a new one.
 */
package com.rennorio;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.search.MKGeocoderAddressComponent;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.valledex.sqlite.Login;
import com.valledex.sqlite.Setting;
import com.valledex.sqlite.User;

/**
 * App-wide state and small device helpers.
 */
public final class Const {
	public static int VERSION_CODE;
	public static String VERSION_NAME;

	/**
	 * Used by telephony() and the BMapManager constructor, so it must be assigned before those
	 * run.
	 */
	public static Application mApplication;
	/**
	 * May still be null, in which case isFlowSaving reports false.
	 */
	public static SharedPreferences mApplicationPreferences;
	public static Setting setting;

	/** 接口服务地址, replaced by the stored Setting row */
	public static String SERVICE_URL = "http://127.0.0.1:8090/service";
	public static String DEVICE_ID;

	/** The stored account of the last login, and the server's login answer */
	public static User user;
	public static Login userData;

	public static LocationData locationData;
	public static MKGeocoderAddressComponent locationAddress;
	public static LocationClient mLocClient;

	/**
	 * Computed once when the class loads, from the external storage root at that moment.
	 */
	public static String UPDATE_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/consumerapp/update.apk";
	public static String SHARE_CONTENT = "推荐一个找餐厅、看菜品、扫码点餐的应用，一起来试试吧！";

	private static BMapManager mBMapManager;
	/**
	 * One Gson instance is shared by every fromJson call.
	 */
	private static final Gson gson = new Gson();

	/** 当前服务城市及区域 */
	public static class ServiceLocation {
		/**
		 * All static, so one city, district and region is current for the whole process, and a
		 * change is seen by every screen at once.
		 */
		public static String cityId, cityName, disId, disName, regionId, regionName;
	}

	/** Init 返回的服务信息 */
	public static class ZhaoChi {
		/**
		 * imageUrlPrefix is put in front of every image name that BaseActivity.loadWebImage gets.
		 */
		public static String imageUrlPrefix, webUrl, email, weibo, weixin, tel, coorperationUrl, aboutUrl;
	}

	private Const() {
	}

	/** Null when the text is empty or does not parse as T */
	public static <T> T fromJson(String json, Class<T> c) {
		// Gson's syntax errors are subclasses of JsonParseException, so malformed text also gives
		// null rather than throwing.
		try {
			return gson.fromJson(json, c);
		} catch (JsonParseException e) {
			return null;
		}
	}

	/**
	 * Looks for this pid among the running processes. If that list is null or has no match, it
	 * falls back to the process name in the application's info.
	 */
	public static String getCurProcessName(Context context) {
		int pid = Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return context.getApplicationInfo().processName;
	}

	public static String IMEI() {
		// Without the phone-state permission the platform throws SecurityException, which becomes
		// null here, so callers must handle null.
		try {
			return telephony().getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String IMSI() {
		try {
			return telephony().getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static int AndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String DeviceSoftwareVersion() {
		return "Android " + Build.VERSION.RELEASE;
	}

	/** 省流量模式: 不从网络加载图片 */
	public static boolean isFlowSaving() {
		// Reads the switch saved under FlowSavingSwitch. It is false before the preferences are
		// set or when the switch was never saved.
		return mApplicationPreferences != null && mApplicationPreferences.getBoolean("FlowSavingSwitch", false);
	}

	public static BMapManager getBMapManager() {
		// Built against the application on first use and kept until destoryMapManager.
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(mApplication);
		}
		return mBMapManager;
	}

	public static void destoryMapManager() {
		// Nulling the field after destroy makes the next getBMapManager build a fresh manager
		// instead of returning the destroyed one.
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
	}
}
