/*
 * Sets up app-wide state when the application starts, keeping all of it in static fields of Const.
 * It first reads the version, then continues only in the process whose name matches the package.
 * There it sets up the image loader, preferences, the stored Setting row, the most recently
 * logged-in User, the map manager and the device id, and starts a location client. The first
 * usable location fix is copied into Const.locationData, and a reverse geocode is started for it.
 * When the address arrives, onGetAddrResult matches its city name against CityStructure and stores
 * the city id and name in Const.ServiceLocation.
 */
package com.valledex.consumerapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.activeandroid.app.Application;
import com.activeandroid.query.Select;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valledex.sqlite.CityStructure;
import com.valledex.sqlite.Setting;
import com.valledex.sqlite.User;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.rennorio.Const;
import com.rennorio.Utils;

/**
 * Application 入口
 */

public class ConsumerApplication extends Application implements BDLocationListener,MKSearchListener
{
    /**
     * Public flag that FrameActivity resets to false when the user confirms exit.
     */
    public static boolean IS_INIT_SUCCESS = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
        
		// Default used if the package lookup fails, so the process-name check below still has a
		// value to compare.
		String curProcessName = "com.valledex.consumerapp";
        try {
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	Const.VERSION_CODE = packageInfo.versionCode;
        	Const.VERSION_NAME = packageInfo.versionName;
        	curProcessName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Fallback version values, so screens that show Const.VERSION_NAME still have text.
			Const.VERSION_CODE = 1;
			Const.VERSION_NAME = "1.0";
		}
        // Android creates an Application object in every process of the app. Returning here skips
        // all global setup, including the location client, in any process whose name is not the
        // package name.
        if(!curProcessName.equals(Const.getCurProcessName(this)))
    		return;
        Const.mApplication = this;
        initImageLoader(getApplicationContext());

        //SharePreference初始化
        Const.mApplicationPreferences = Const.mApplication.getSharedPreferences(
                "fsd_preferences", MODE_PRIVATE);

        //Sqlite初始化
        Const.setting = new Select().from(Setting.class).where("id = 1").executeSingle();
        // No row with id 1 exists yet, so a default one is saved with Const.SERVICE_URL. It is
        // then read back by id 1, so the re-read expects the new row to get that id.
        if(Const.setting == null){
            Const.setting = new Setting();
            Const.setting.service_url = Const.SERVICE_URL;
            Const.setting.save();
            Const.setting = new Select().from(Setting.class).where("id = 1").executeSingle();
        }
        else{
            Const.setting.validateSetting();
        }
        // Newest last_login_date first, so this is the last user to log in, or null when the table
        // is empty. FrameActivity skips auto-login when it is null.
        Const.user = new Select().from(User.class).orderBy("last_login_date DESC").executeSingle();

        //百度地图API初始化
        Const.getBMapManager();

        //获取本机IMEI
        Const.DEVICE_ID = Const.IMEI();
        // Normalises a null or empty IMEI to "", so later string use never meets null.
        if(Utils.isStringEmpty(Const.DEVICE_ID))
            Const.DEVICE_ID = "";
        System.out.println("IMEI:"+Const.DEVICE_ID);

        //百度地图定位服务初始化
        System.out.println("=======定位初始化=======");
        Const.mLocClient = new LocationClient(this);
        Const.locationData = new LocationData();
        Const.mLocClient.registerLocationListener(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);	//打开GPS
        option.setCoorType("bd09ll"); //设置坐标类型
        // Asks for a fix every 2000 ms. onReceiveLocation stops the client after the first
        // accepted fix, so in practice one usable fix is taken per start.
        option.setScanSpan(2*1000); //2秒定位1次
        Const.mLocClient.setLocOption(option);
        Const.mLocClient.start();
	}
    
	@Override
	public void onTerminate()
	{
		// Releases the map manager that onCreate obtained through Const.getBMapManager().
		Const.destoryMapManager();
		super.onTerminate();
	}
	
	/**
	 * 初始化ImageLoader
	 * @param context
	 */
	public static void initImageLoader(Context context)
	{
		// Loader threads run at priority 3 (NORM_PRIORITY 5 minus 2). LIFO makes the newest
		// requests load first. Disk cache files are named by the MD5 of the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
    /*
      百度地图定位SDK,接收位置信息回调函数
     */
    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // A fix with a zero latitude or longitude is dropped here, and the client keeps running so
        // a later fix can be tried.
        if (bdLocation == null)
            return;

        //过滤掉(0，0)这个错误点
        if(bdLocation.getLatitude() == 0 || bdLocation.getLongitude() == 0)
            return;
        Const.locationData.latitude = bdLocation.getLatitude();
        Const.locationData.longitude = bdLocation.getLongitude();
        Const.locationData.accuracy = bdLocation.getRadius();
        Const.locationData.direction = bdLocation.getDerect();

        //获取当前ps：初始化一个geo 点（latitude,longitude）百度经纬度坐标系统
        GeoPoint point = new GeoPoint((int) (bdLocation.getLatitude() * 1e6), (int) (bdLocation.getLongitude() * 1e6));

        //2、初始化MKSearch，用于地址搜索
        MKSearch mMkSearch = new MKSearch();
        // Registers this object as the listener, so the reverse-geocode result comes back in
        // onGetAddrResult below.
        mMkSearch.init(Const.getBMapManager(), this);
        //3、百度地图地址搜索，调用反向地址解析接口，将当前点经度纬度传入
        mMkSearch.reverseGeocode(point);
        // Stopping here makes the lookup one-shot: only this fix is geocoded, until something
        // starts the client again.
        Const.mLocClient.stop();
    }

    /*
      百度地图定位SDK,接收位置信息回调函数
     */
    @Override
    public void onReceivePoi(BDLocation bdLocation) {
    }

    /*
      百度地图地址搜索回调函数
    */
    @Override
    public void onGetAddrResult(MKAddrInfo mkAddrInfo, int i) {
        // A null result is ignored, and the error code in i is not checked.
        if(mkAddrInfo != null){
            System.out.println("====用户位置定位==== ："+mkAddrInfo.strAddr);
            System.out.println("====城市====："+mkAddrInfo.addressComponents.city);

            Const.locationAddress = mkAddrInfo.addressComponents;

            //获取当前城市Id，地址信息放到Const类中
            CityStructure.Detail cityStructureDetail = CityStructure.getDetail();
            if(cityStructureDetail != null){
                // Matches by the geocoded city name. With no match, Const.ServiceLocation keeps
                // its previous city id and name.
                CityStructure.City city = cityStructureDetail.getCityByName(Const.locationAddress.city);
                if(city != null){
                    Const.ServiceLocation.cityId = city.cityId;
                    Const.ServiceLocation.cityName = city.cityName;
                }else
                    System.out.println("========没有匹配的城市");
            }
        }
    }

    /**
     * The remaining MKSearchListener callbacks have empty bodies because only reverse geocoding is
     * requested.
     */
    @Override
    public void onGetPoiResult(MKPoiResult mkPoiResult, int i, int i2) {
    }

    @Override
    public void onGetShareUrlResult(MKShareUrlResult mkShareUrlResult, int i, int i2) {
    }

    @Override
    public void onGetWalkingRouteResult(MKWalkingRouteResult mkWalkingRouteResult, int i) {
    }

    @Override
    public void onGetTransitRouteResult(MKTransitRouteResult mkTransitRouteResult, int i) {
    }

    @Override
    public void onGetDrivingRouteResult(MKDrivingRouteResult mkDrivingRouteResult, int i) {
    }

    @Override
    public void onGetPoiDetailSearchResult(int i, int i2) {
    }

    @Override
    public void onGetSuggestionResult(MKSuggestionResult mkSuggestionResult, int i) {
    }

    @Override
    public void onGetBusDetailResult(MKBusLineResult mkBusLineResult, int i) {
    }
}
