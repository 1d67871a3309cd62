/*
 * Shows the splash screen while startup data loads. On the first start in a process it posts an
 * init request; success copies service settings into Const.ZhaoChi, may offer an app update, and
 * then requests the city structure. Otherwise it goes straight to the next screen. The city
 * response replaces the cached CityStructure rows and chooses a service city. An update download
 * runs on a background thread and reports progress, failure and completion back through mHandler
 * on the main thread.
 */
package com.valledex.consumerapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.valledex.consumerapp.ConsumerApplication;
import com.valledex.consumerapp.FrameActivity;
import com.valledex.consumerapp.R;
import com.valledex.sqlite.CityStructure;
import com.valledex.sqlite.Init;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;
import com.rennorio.ui.SLProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

public class SplashActivity extends BaseActivity{
	/**
	 * Cached city tree read from the database at startup. Its md5 is sent with the city request,
	 * and it is replaced when the server returns a new city list.
	 */
	private CityStructure.Detail cityStructureDetail;
	private SLProgressDialog downloadProgress;
	/**
	 * Created during field initialisation on the main thread, so anything the download thread
	 * posts here runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private boolean isForceUpdate=false;//是否强制更新
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_splash);
		showNavigationBar(false);
		// Paired with the unregisterReceiver call in onDestroy; any broadcast of this action
		// finishes the splash.
		registerReceiver(receiver, new IntentFilter("fsd.action.exit"));
		// IS_INIT_SUCCESS becomes true only in dismissSplash, so a later start of this activity in
		// the same process skips the network round.
		if(!ConsumerApplication.IS_INIT_SUCCESS) {
			// ActiveAndroid's executeSingle gives null when no Detail row is stored yet, as on a
			// first install.
			cityStructureDetail = new Select().from(CityStructure.Detail.class).executeSingle();
			doPostRequest(PckData.init(), NetEvent.Init, false);
		}else {
			dismissSplash();
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void onRequestSuccess(RequestResult requestResult)
			throws JSONException {
		super.onRequestSuccess(requestResult);
		if(requestResult.event == NetEvent.Init) {
			final Init init = Const.fromJson(requestResult.responseString, Init.class);
			Const.ZhaoChi.imageUrlPrefix = init.detail.imageUrlPrefix;
			Const.ZhaoChi.webUrl = init.detail.webUrl;
			Const.ZhaoChi.email = init.detail.email;
			Const.ZhaoChi.weibo = init.detail.weibo;
			Const.ZhaoChi.weixin = init.detail.weixin;
			Const.ZhaoChi.tel = init.detail.tel;
			Const.ZhaoChi.coorperationUrl = init.detail.coorperationUrl;
			Const.ZhaoChi.aboutUrl = init.detail.aboutUrl;
			if(init.detail.update != null) {
				isForceUpdate=init.detail.update.isForce==1;
				if(isForceUpdate){//强制更新
					// The forced dialog passes null as the second label, so only the update button
					// is offered, and its listener downloads whichever value `which` has.
					showAlert("有新版本" + (init.detail.update.version == null ? "":init.detail.update.version), 
							(init.detail.update.modifyDes == null ? "":init.detail.update.modifyDes) + "\n大小:"+
							Utils.formatFileSize(init.detail.update.fileSize),
							"更新", null, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									downloadUpdate(init.detail.update.filePath, init.detail.update.fileSize);
								}
							});
				} else {
					showAlert("有新版本" + (init.detail.update.version == null ? "":init.detail.update.version), 
							(init.detail.update.modifyDes == null ? "":init.detail.update.modifyDes) + "\n大小:"+
									Utils.formatFileSize(init.detail.update.fileSize),
							"更新", "暂不", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Any button other than the positive one declines the update
									// and carries on with the city request.
									if(which == DialogInterface.BUTTON_POSITIVE){
										downloadUpdate(init.detail.update.filePath, init.detail.update.fileSize);
									}else {
										initSuccess();
									}
								}
							});
				}
			} else {
				// With no update offered, startup moves straight on to the city request.
				initSuccess();
			}
		} else if(requestResult.event == NetEvent.GetCityStructure) {
			// This runs first, so the next screen starts at once; finish() does not end this
			// method, so the rest of the handler still saves the city data.
			dismissSplash();
			CityStructure temp = Const.fromJson(requestResult.responseString, CityStructure.class);
			// When the response has no city list, the cached tree and its rows are kept unchanged.
			if(temp.detail.citys != null) {
				// Old rows are deleted children first (regions, then districts, then cities, then
				// the detail), walking the relationship getters of the stored rows.
				if(cityStructureDetail != null) {
					for(CityStructure.City city: cityStructureDetail.citys()) {
						for(CityStructure.District dis : city.districts()) {
							for(CityStructure.Region reg : dis.regions()) {
								reg.delete();
							}
							dis.delete();
						}
						city.delete();
					}
					cityStructureDetail.delete();
				}	
				cityStructureDetail = temp.detail;
				// The detail is saved before the loop so that each city can reference it. The loop
				// runs in one transaction: without setTransactionSuccessful, endTransaction rolls
				// every row back.
				cityStructureDetail.save();
				ActiveAndroid.beginTransaction();
				try {
					// Iterates the plain list fields filled from JSON, linking each child to its
					// just-saved parent before saving it.
					for(CityStructure.City city : temp.detail.citys) {
						city.detail = cityStructureDetail;
						city.save();
						for(CityStructure.District dis : city.districts) {
							dis.city = city;
							dis.save();
							for(CityStructure.Region reg : dis.regions) {
								reg.district = dis;
								reg.save();
							}
						}
					}
					ActiveAndroid.setTransactionSuccessful();
				} finally {
					ActiveAndroid.endTransaction();
				}
			}
			// Uses the city whose name matches the located city, or else the first stored city.
			// For example, with a located city missing from a list [A, B], A becomes the service
			// city.
			if(Const.locationAddress != null && cityStructureDetail != null) {
				System.out.println("===city==" + cityStructureDetail);
				CityStructure.City city = cityStructureDetail.getCityByName(Const.locationAddress.city);
				if(city != null) {
					Const.ServiceLocation.cityId = city.cityId;
					Const.ServiceLocation.cityName = city.cityName;
				} else {
					Log.e(TAG, "没有匹配的城市");
					if(cityStructureDetail.citys().size() > 0) {
						city = cityStructureDetail.citys().get(0);
						Const.ServiceLocation.cityId = city.cityId;
						Const.ServiceLocation.cityName = city.cityName;
					}
				}
			}	
		}
	}
	/**
	 * If the stored "guide_version" differs from Const.VERSION_CODE, the guide is shown; otherwise
	 * the main frame is shown. On a fresh install the stored 0 differs, so the guide appears. The
	 * preferences object is created lazily and kept in Const for reuse.
	 */
	public void dismissSplash() {
		int guideVersion = 0;
		if(Const.mApplicationPreferences == null) {
			Const.mApplicationPreferences = getSharedPreferences("fsd_preferences", Context.MODE_PRIVATE);
		}
		if(Const.mApplicationPreferences != null) {
			guideVersion = Const.mApplicationPreferences.getInt("guide_version", 0);
		}
		ConsumerApplication.IS_INIT_SUCCESS = true;
		if(guideVersion != Const.VERSION_CODE) {
			startActivityQuickly(GuideActivity.class);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			startActivityQuickly(FrameActivity.class);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}
	
	@Override
	public void onRequestFailer(RequestResult requestResult) throws JSONException {
		super.onRequestFailer(requestResult);
		showAlert("初始化失败", "无法连接找吃服务，请稍候重试！", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	
	private void initSuccess() {
		// The md5 is null when nothing is cached, so the server cannot match an existing copy.
		doPostRequest(PckData.getCityStructure(cityStructureDetail == null ? null : cityStructureDetail.md5), 
				NetEvent.GetCityStructure, false);
	}
	
	private void downloadUpdate(final String path, final long size) {
		// The dialog is created and shown on the main thread before the worker starts, because
		// updateProgress posts to it immediately.
		downloadProgress = new SLProgressDialog(this);
		downloadProgress.show();
		updateProgress(0, size);
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream in = null;
				FileOutputStream os = null;
				try {
					URL url = new URL(path);
					conn = (HttpURLConnection)url.openConnection();
					// Bounds the connect phase to 10 s.
					conn.setConnectTimeout(10000);
					conn.connect();
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						int len = 0;
						File file = new File(Const.UPDATE_FILE_PATH);
						if(!file.getParentFile().exists()) {
							file.getParentFile().mkdir();
						}
						file.createNewFile();
						// The whole body is buffered in memory and written to
						// Const.UPDATE_FILE_PATH only after the stream ends.
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						in = conn.getInputStream();
						byte[] b = new byte[10240];
						long read = 0;
						while((len = in.read(b)) != -1) {
							read += len;
							// Posts one title update for each chunk of up to 10240 bytes.
							updateProgress(read, size);
							out.write(b, 0, len);
						}
						out.close();
						in.close();
						byte[] data = out.toByteArray();
						os = new FileOutputStream(file);
						os.write(data);
						os.close();
						// The check compares the received byte count with the size from the init
						// response. For example, 4,990,000 received against 5,000,000 expected
						// shows the error. The file has already been written at this point either
						// way.
						if(read != size) {
							downloadFailed("文件下载出错，请稍后重试");
						} else {
							openFiles(file);
						}
					} else {
						downloadFailed("暂时无法连接下载服务器,请稍候重试");
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					downloadFailed("暂时无法连接下载服务器,请稍候重试");
				} catch (IOException e) {
					e.printStackTrace();
					downloadFailed("暂时无法连接下载服务器,请稍候重试");
				} finally {
					// A failed read or write leaves its streams open above: closed here
					try {
						if(in != null) in.close();
					} catch (IOException e) {
					}
					try {
						if(os != null) os.close();
					} catch (IOException e) {
					}
					if(conn != null) conn.disconnect();
				}
			}
		}.start();
	}
	
	private void updateProgress(final long read, final long total) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Shows the count as "read/total", for example "10240/5000000".
				downloadProgress.setTitle(read + "/" + total);
			}
		});
	}
	
	private void downloadFailed(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread; the alert's button closes the splash, so startup does
				// not continue after a failed update.
				downloadProgress.dismiss();
				showAlert("出错啦", msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
		});
	}
	
	private void openFiles(final File file) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// ACTION_VIEW with the package-archive MIME type hands the file to the system
				// installer. The splash then finishes.
				Intent intent = new Intent();   
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            	intent.setAction(Intent.ACTION_VIEW);   
            	String type = "application/vnd.android.package-archive";   
            	intent.setDataAndType(Uri.fromFile(file), type);   
            	startActivity(intent); 
            	downloadProgress.dismiss();
            	finish();
			}
		});
	}
	
    /**
     * Ends the splash whenever another part of the app broadcasts "fsd.action.exit".
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("fsd.action.exit".equals(action)) {
				finish();
			} 
		}
    };
}
