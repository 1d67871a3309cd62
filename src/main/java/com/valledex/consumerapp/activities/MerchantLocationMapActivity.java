/*
 * Shows a merchant's position on a Baidu map together with the user's live location. Coordinates
 * from the intent are converted from GCJ-02 to BD-09 and to integer microdegrees, then drawn as a
 * marker in an item overlay. A LocationClient asks for a fix every 3 seconds and feeds
 * onReceiveLocation, which moves the user overlay and recentres the map on the first fix only.
 * Buttons recentre on either point, and the zoom buttons are enabled or disabled from the
 * inherited map view's zoom limits on each map status change.
 */
package com.valledex.consumerapp.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valledex.consumerapp.R;
import com.rennorio.LocationConvert;
import com.rennorio.base.BaseMapActivity;

public class MerchantLocationMapActivity extends BaseMapActivity implements BDLocationListener, View.OnClickListener {

    private ItemizedOverlay<OverlayItem> mItemOverlay;
    /**
     * Created in createPaopao and hidden on a touch-up that the map did not consume.
     */
    private PopupOverlay pop = null;

    private LocationClient mLocClient;
    private LocationData locData;
    private LocationOverlay myLocationOverlay;
    private ImageButton mBtnUserLocation, mBtnMerchantLocation;
    /**
     * Cleared after the first fix so later fixes move the user marker without pulling the camera
     * back.
     */
    private boolean isFirstLoc = true;
    private GeoPoint merchantLocation;
    private String merchantName, merchantAddress;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fixed defaults apply when the extras are missing, so the map still opens on some point.
        double lat = getIntent().getDoubleExtra("fsd.latitude", 32);
        double lng = getIntent().getDoubleExtra("fsd.longitude", 118);
        System.out.println("=====lat:" + lat + "   lng:" + lng);
        // Merchant coordinates come in GCJ-02; the Baidu map expects BD-09
        LocationConvert.GeoPoint gp = new LocationConvert.GeoPoint(lat, lng);
        gp = LocationConvert.gcj02ToBd09(gp);
        System.out.println("=====lat:" + lat + "   lng:" + lng);
        lat = gp.latitude;
        lng = gp.longitude;
        // The map uses integer microdegrees: a latitude of 32.05 becomes 32050000; the cast
        // truncates toward zero.
        merchantLocation = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
        merchantName = getIntent().getStringExtra("fsd.merchant_name");
        merchantAddress = getIntent().getStringExtra("fsd.merchant_address");

        setContentView(R.layout.ac_merchant_location_map);

        setTitle(merchantName);
        mMapView.setBuiltInZoomControls(true);
        final Button zoomIn = (Button) findViewById(R.id.btn_zoom_in);
        final Button zoomOut = (Button) findViewById(R.id.btn_zoom_out);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == zoomIn) {
                    mMapController.zoomIn();
                } else if (v == zoomOut) {
                    mMapController.zoomOut();
                }
            }
        };
        zoomIn.setOnClickListener(listener);
        zoomOut.setOnClickListener(listener);
        mMapView.regMapStatusChangeListener(new MKMapStatusChangeListener() {
            @Override
            public void onMapStatusChange(MKMapStatus mkMapStatus) {
                // At the maximum zoom level zoom-in is disabled, and at the minimum zoom-out is
                // disabled.
                zoomIn.setEnabled(mMapView.getZoomLevel() < mMapView.getMaxZoomLevel());
                zoomOut.setEnabled(mMapView.getZoomLevel() > mMapView.getMinZoomLevel());
            }
        });

        mBtnUserLocation = (ImageButton) findViewById(R.id.btn_userLocation);
        mBtnMerchantLocation = (ImageButton) findViewById(R.id.btn_merchantLocation);
        // Stays disabled until onReceiveLocation enables it, so it can only be pressed once
        // locData holds a real fix.
        mBtnUserLocation.setEnabled(false);
        mBtnUserLocation.setOnClickListener(this);
        mBtnMerchantLocation.setOnClickListener(this);

        if (mMapView != null) {
            mMapView.setBuiltInZoomControls(false);
            mMapView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The map handles the touch first; the popup is hidden only on an unconsumed
                    // ACTION_UP, and returning true marks every touch as consumed.
                    boolean retValue = v.onTouchEvent(event);
                    if (!retValue && pop != null) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            pop.hidePop();
                        }
                    }
                    return true;
                }
            });
            createPaopao();

            mLocClient = new LocationClient(this);
            locData = new LocationData();
            mLocClient.registerLocationListener(this);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            // Asking for BD-09 coordinates keeps the user's position in the same system as the
            // converted merchant point, with no further conversion.
            option.setCoorType("bd09ll");
            // A scan span of 3000 ms makes the client deliver a fix about every 3 seconds, not
            // just once.
            option.setScanSpan(3000);
            mLocClient.setLocOption(option);
            mLocClient.start();

            myLocationOverlay = new LocationOverlay(mMapView);
            // The overlay is bound to the same locData object that onReceiveLocation mutates and
            // sets again on each fix.
            myLocationOverlay.setData(locData);
            mMapView.getOverlays().add(myLocationOverlay);
            myLocationOverlay.enableCompass();
            // Requests a fix right away instead of waiting for the first periodic scan.
            mLocClient.requestLocation();

            mItemOverlay = new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.icon_mark), mMapView) {
                @Override
                protected boolean onTap(int index) {
                    // Taps on the merchant marker are consumed and nothing else happens.
                    return true;
                }

            };
            mMapView.getOverlays().add(mItemOverlay);
            mMapView.refresh();
        }
        showMerchantLocation();
    }

    @Override
    protected void onDestroy() {
        // Unregistering and stopping the client ends the periodic fixes so no callback reaches the
        // destroyed map.
        mLocClient.unRegisterLocationListener(this);
        mLocClient.stop();
        mLocClient = null;
        super.onDestroy();
    }

    /**
     * Adds one marker with the merchant's name as title and address as snippet; each call adds
     * another item.
     */
    public void showMerchantLocation() {
        OverlayItem item = new OverlayItem(merchantLocation, merchantName, merchantAddress);
        mItemOverlay.addItem(item);
        mMapView.refresh();
    }

    public void createPaopao() {
        PopupClickListener popListener = new PopupClickListener() {
            @Override
            public void onClickedPopup(int index) {
                Log.v("click", "clickapoapo");
            }
        };
        pop = new PopupOverlay(mMapView, popListener);
    }

    public class LocationOverlay extends MyLocationOverlay {
        public LocationOverlay(MapView mapView) {
            super(mapView);
        }

        @Override
        protected boolean dispatchTap() {
            // Returning true consumes taps on the user's location marker.
            return true;
        }
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A null fix is ignored, so the user-location button stays in its previous state.
        if (location == null) {
            return;
        }
        mBtnUserLocation.setEnabled(true);
        locData.latitude = location.getLatitude();
        locData.longitude = location.getLongitude();
        locData.accuracy = location.getRadius();
        locData.direction = location.getDerect();
        myLocationOverlay.setData(locData);
        mMapView.refresh();
        // Only the first fix animates the camera, so later fixes do not undo the user's panning.
        if (isFirstLoc) {
            Log.d("LocationOverlay", "receive location, animate to it");
            mMapController.animateTo(new GeoPoint((int) (locData.latitude * 1e6), (int) (locData.longitude * 1e6)));
            isFirstLoc = false;
        }
    }

    @Override
    public void onReceivePoi(BDLocation arg0) {
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnUserLocation) {
            // Converts the last fix to microdegrees the same way as the merchant point, e.g. 31.9
            // becomes 31900000.
            if (mMapController != null && locData != null) {
                mMapController.animateTo(new GeoPoint((int) (locData.latitude * 1e6), (int) (locData.longitude * 1e6)));
            }
        } else if (v == mBtnMerchantLocation) {
            if (mMapController != null && merchantLocation != null) {
                mMapController.animateTo(merchantLocation);
            }
        }
    }

}
