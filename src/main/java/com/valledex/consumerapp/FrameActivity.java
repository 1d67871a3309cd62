/*
 * Runs the main screen: the current page is a fragment in R.id.content_frame, chosen from a
 * right-side sliding menu of radio buttons. Checking a radio button, by touch or through
 * changeContent, makes onCheckedChanged build a fresh fragment and hand it to switchContent, which
 * tracks it in contentFragment. On creation the stored user is logged in automatically. A
 * successful login stores the response and broadcasts login_success, which this activity's own
 * receiver answers by starting or restarting the push service. Back returns to the main page or
 * asks to exit, and a notification intent opens tab 2 of the main page.
 */
package com.valledex.consumerapp;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valledex.consumerapp.frame.AboutFragment;
import com.valledex.consumerapp.frame.CoorperationFragment;
import com.valledex.consumerapp.frame.FeedbackFrament;
import com.valledex.consumerapp.frame.HelpsFragment;
import com.valledex.consumerapp.frame.MainFragment;
import com.valledex.consumerapp.frame.SettingFragment;
import com.valledex.sqlite.Login;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseActivity;
import com.rennorio.base.BaseFragment;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.Date;

import org.androidpn.client.ServiceManager;
import org.json.JSONException;

public class FrameActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

	public static enum NavType {NavAsTitle, NavAsMerchantSearch, NavAsDishesSearch};
	
	private RadioGroup menuItems;
	private SlidingMenu menu;
	
	/**
	 * Fragment currently shown. onBackPressed and onNewIntent decide what to do by its type, so it
	 * must change whenever the content is replaced.
	 */
	private BaseFragment contentFragment;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_frame);
		showNavigationBar(false);

		contentFragment = new MainFragment();
		contentFragment.title = getResources().getString(R.string.mi_main);
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content_frame, contentFragment)
			.commit();

		// configure the SlidingMenu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowDrawable(R.drawable.shadowright);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// The menu is 200 dp wide, converted to pixels for this screen.
		menu.setBehindWidth(this.dp2px(200));
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.fr_menu);
		
		// Looked up on the menu only after setMenu, because the views come from the inflated
		// fr_menu layout.
		menuItems = (RadioGroup) menu.findViewById(R.id.rg_menu_items);
		//对应版本视图引用
		TextView tv_versionName = (TextView) menu.findViewById(R.id.tv_versionName);
		tv_versionName.setText("v"+Const.VERSION_NAME);

		// contentFragment was just set to a MainFragment, so the first branch is the one that
		// runs. The chain keeps the checked radio in line with the shown page.
		if(contentFragment instanceof MainFragment)
			menuItems.check(R.id.i_main);
		else if(contentFragment instanceof SettingFragment)
			menuItems.check(R.id.i_setting);
		else if(contentFragment instanceof HelpsFragment)
			menuItems.check(R.id.i_helps);
		else if(contentFragment instanceof FeedbackFrament)
			menuItems.check(R.id.i_feedback);
		else if(contentFragment instanceof CoorperationFragment)
			menuItems.check(R.id.i_coorperation);
		else if(contentFragment instanceof AboutFragment)
			menuItems.check(R.id.i_about);

		// The listener is attached after the initial check(), so that check does not call
		// onCheckedChanged and replace the fragment just committed.
		menuItems.setOnCheckedChangeListener(this);
		setTitle(contentFragment.title);

        // Listens for this activity's own login-success broadcast. It is unregistered in
        // onDestroy.
        registerReceiver(receiver, new IntentFilter("fsd.action.login_success"));

        if(Const.user != null){
            // Logs in again with the stored name and MD5 password hash. The result arrives in
            // onRequestSuccess as a NetEvent.Login event.
            doPostRequest(PckData.login(Const.user.userName, Const.user.passwordMd5),  NetEvent.Login, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents that carry a non-empty NOTIFICATION_ID switch to the main page.
        String messageId = intent.getStringExtra("NOTIFICATION_ID");
        if (!Utils.isStringEmpty(messageId)) {
            changeContent(MainFragment.class);
            // Runs the transaction committed in switchContent now, so a newly created MainFragment
            // is attached before selectTab. If i_main was already checked, no change event fires
            // and the existing MainFragment stays in contentFragment, so the cast still holds.
            getSupportFragmentManager().executePendingTransactions();
            ((MainFragment)contentFragment).selectTab(2);
        }
    }

    @Override
	protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
	}

	/**
     * 切换内容页面
     */
	public void switchContent(BaseFragment f)
	{
    	// The field is set before the commit, which runs later, so type checks see the new page at
    	// once. showContent then closes the sliding menu.
    	contentFragment = f;
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		t.replace(R.id.content_frame, f);
		t.commit();
		menu.showContent();
	}
	
	/**
     * 选中对应的菜单项
     * @param c
     */
	public void changeContent(Class<?> c) {
		// Only moves the radio selection; the page change happens in onCheckedChanged. Checking
		// the id that is already checked fires no change event, so the current page is kept.
		if(c == MainFragment.class)
			menuItems.check(R.id.i_main);
		else if(c == SettingFragment.class)
			menuItems.check(R.id.i_setting);
		else if(c == HelpsFragment.class)
			menuItems.check(R.id.i_helps);
		else if(c == FeedbackFrament.class)
			menuItems.check(R.id.i_feedback);
		else if(c == CoorperationFragment.class)
			menuItems.check(R.id.i_coorperation);
		else if(c == AboutFragment.class)
			menuItems.check(R.id.i_about);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		BaseFragment f;
		// Each case builds a new fragment, so any state of the previous page is dropped. Ids not
		// listed here change nothing.
		switch (checkedId) {
		case R.id.i_main:
			f = new MainFragment();
			f.title = getString(R.string.mi_main);
			switchContent(f);
			break;

		case R.id.i_setting:
			f = new SettingFragment();
			f.title = getString(R.string.mi_setting);
			switchContent(f);
			break;

		case R.id.i_helps:
			f = new HelpsFragment();
			f.title = getString(R.string.mi_help);
			switchContent(f);
			break;

		case R.id.i_feedback:
			f = new FeedbackFrament();
			f.title = getString(R.string.mi_feedback);
			switchContent(f);
			break;

		case R.id.i_coorperation:
			f = new CoorperationFragment();
			f.title = getString(R.string.mi_coorperation);
			switchContent(f);
			break;

		case R.id.i_about:
			f = new AboutFragment();
			f.title = getString(R.string.mi_about);
			switchContent(f);
			break;
		}

	}
	
	/**
	 * 侧滑菜单对象
	 * @return
	 */
	public SlidingMenu getMenu() {
		return menu;
	}
	
	public void onBackPressed()
	{
		// From the main page, Back asks to confirm exit; from any other page it returns to the
		// main page through the radio group.
		if(contentFragment instanceof MainFragment)
		{
            showAlert("退出", "是否确定退出？", "退出", "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE){
                        // On confirmation it broadcasts fsd.action.exit to any registered
                        // receivers, clears the init flag and finishes.
                        sendBroadcast(new Intent("fsd.action.exit"));
                        ConsumerApplication.IS_INIT_SUCCESS = false;
                        FrameActivity.this.finish();
                    }
                }
            });
		}
		else
			changeContent(MainFragment.class);
	}

    /**
     * Failed requests, including the auto-login, are silently ignored.
     */
    @Override
    public void onRequestFailer(RequestResult requestResult) throws JSONException {
    }

    @Override
	public void onRequestSuccess(RequestResult requestResult) throws JSONException {
		super.onRequestSuccess(requestResult);
		// The only Login request sent here is made when Const.user is non-null, and the code below
		// relies on that.
		if(requestResult.event == NetEvent.Login){
            Const.userData = Const.fromJson(requestResult.responseString, Login.class);
			this.sendBroadcast(new Intent("fsd.action.login_success"));
            //更新最后登录时间
            Const.user.lastLoginDate = new Date();
            Const.user.save();
            //更新未读信息数目
            Intent intent = new Intent("fsd.action.push_message_num_change");
            // Sends the stored unread-message count for screens that show it.
            intent.putExtra("fsd.push_msg_num", Const.user.unReadMsgNum);
            this.sendBroadcast(intent);
		}
	}

    //Activity 通信
    private BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Any other action is ignored. The push service is started only when a user is
            // present.
            if("fsd.action.login_success".equals(action)){
                if(Const.user != null){
                    startAndroidpnServer();
                }
            }
        }
    };

    //启动Androidpn推送消息服务
    private void startAndroidpnServer(){
        ServiceManager serviceManager = new ServiceManager(this);
        serviceManager.setNotificationIcon(R.drawable.ic_launcher);
        //检查服务是否正在运行
        ActivityManager.RunningServiceInfo serviceInfo = Utils.isServiceRunning(this, "org.androidpn.client.NotificationService");
        // A running NotificationService is stopped through its component name, then started again,
        // so a successful login always leads to a fresh start.
        if(serviceInfo == null)
            serviceManager.startService();
        else{
            ComponentName serviceCMP = serviceInfo.service;
            Intent intent = new Intent();
            intent.setComponent(serviceCMP);
            stopService(intent);
            serviceManager.startService();
        }
    }
}
