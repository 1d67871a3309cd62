/*
 * End-to-end Robolectric tests that drive the account screens against the test's server, whose
 * store they read back afterwards. Each test types into fields and clicks buttons, waits for the
 * server's answer, then checks toasts, dialogs, list rows, started activities and the static state
 * in Const. Some rejections are asserted without waiting, which shows that the check happens on
 * the device before any request goes out.
 */
package com.valledex.consumerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rennorio.Const;
import com.rennorio.Utils;
import com.valledex.consumerapp.activities.FindPasswordActicity;
import com.valledex.consumerapp.activities.LoginActivity;
import com.valledex.consumerapp.activities.MessageDetailActivity;
import com.valledex.consumerapp.activities.ModifyPasswordActivity;
import com.valledex.consumerapp.activities.MyCommentsActivity;
import com.valledex.consumerapp.activities.MyFavoritesActivity;
import com.valledex.consumerapp.activities.RegisterActivity;
import com.valledex.consumerapp.frame.MainFragment;
import com.valledex.consumerapp.fragments.MessagesFragment;
import com.valledex.consumerapp.fragments.MineFragment;

import org.androidpn.client.NotificationService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Register, login, logout and re-login, passwords, comments, favourites, messages */
public class AccountTest extends AppSupport {

	/**
	 * Sets the field's text directly; the id must name an EditText on that screen.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Starts the app again, as the host does: the stored user, then the main screen logging it in */
	private static void startAgain() throws Exception {
		// Clearing both fields first means the wait below can only end if the restart itself
		// reloads and logs in the stored account.
		Const.user = null;
		Const.userData = null;
		((ConsumerApplication) RuntimeEnvironment.getApplication()).onCreate();
		Robolectric.buildActivity(FrameActivity.class).setup();
		waitFor(() -> Const.userData != null);
	}

	@Test
	public void aVerifiedPhoneRegistersAndTheLoginPageIsFilledIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_register_tip).performClick();
		// This number already exists on the server, so registration must stop with a toast.
		type(login, R.id.et_phoneNum_register, "13800000000");
		login.findViewById(R.id.btn_register).performClick();
		waitFor(() -> toast() != null);
		assertEquals("该手机号已注册", toast());

		type(login, R.id.et_phoneNum_register, "13912345678");
		login.findViewById(R.id.btn_register).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		RegisterActivity register = next(login);
		// Three characters fail the password rule on the device, so the toast is checked without
		// waiting.
		type(register, R.id.et_password, "abc");
		register.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请输入有效的密码,6-30位数字字母", toast());
		type(register, R.id.et_password, "pass1234");
		type(register, R.id.et_nick, "小张");
		register.findViewById(R.id.btn_confirm).performClick();
		// Finishing the register screen hands the phone number and password back, so the login
		// fields end up filled in.
		waitFor(() -> register.isFinishing());
		assertEquals("小张", server.store.userByPhone("13912345678").nickName);
		assertEquals("13912345678", text(login, R.id.et_phoneNum));
		assertEquals("pass1234", text(login, R.id.et_password));
	}

	@Test
	public void loginStartsThePushClientLogoutForgetsAndANewStartLogsInAgain() throws Exception {
		Const.ServiceLocation.cityId = "1";
		FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
		LoginActivity wrong = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A wrong password must be refused by the server and leave the login screen open.
		logIn(wrong, "13800000000", "wrong99");
		assertEquals("手机号或密码错误", toast());
		assertFalse(wrong.isFinishing());
		logIn();
		assertEquals("演示用户", Const.userData.detail.nickName);
		waitFor(() -> true);
		// The push client must be the next service started after a successful login.
		assertEquals(NotificationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		TabHost tabs = frame.findViewById(android.R.id.tabhost);
		// Tab 3 holds MineFragment. Its bar title shows the nickname, and its right button logs
		// out after 注销 is confirmed.
		tabs.setCurrentTab(3);
		MainFragment main = (MainFragment) frame.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor(() -> main.contentFragment instanceof MineFragment && main.contentFragment.getView() != null);
		View mine = main.contentFragment.getView();
		assertEquals("演示用户", text(mine, R.id.sl_navigationTitleTextView));
		mine.findViewById(R.id.sl_navigationRightButton).performClick();
		clickDialog("注销");
		// Logging out clears the login answer, and the button switches back to 登录.
		assertNull(Const.userData);
		assertEquals("登录", text(mine, R.id.sl_navigationRightButton));

		// a new start: the stored user logs in again
		startAgain();
		// These come from the stored account and a fresh login answer, because startAgain cleared
		// both before restarting.
		assertEquals("13800000000", Const.user.userName);
		assertEquals("u1", Const.userData.detail.userId);
	}

	@Test
	public void aSentCodeResetsThePassword() throws Exception {
		FindPasswordActicity find = Robolectric.buildActivity(FindPasswordActicity.class).setup().get();
		type(find, R.id.et_phoneNum, "13800000000");
		find.findViewById(R.id.btn_vertify).performClick();
		// The send button must stay disabled while the countdown runs. The label is matched
		// exactly, two spaces included.
		waitFor(() -> !find.findViewById(R.id.btn_vertify).isEnabled());
		waitFor(() -> text(find, R.id.btn_vertify).equals("180  秒后重试"));
		// Picks whichever of two codes differs from the one the server last sent, so this attempt
		// is sure to be wrong.
		type(find, R.id.et_vertify, "000000".equals(server.lastVerCode("13800000000")) ? "111111" : "000000");
		type(find, R.id.et_newPwd, "newpass1");
		find.findViewById(R.id.btn_confirm).performClick();
		waitFor(() -> toast().startsWith("验证码"));
		// Now the code the server really sent.
		type(find, R.id.et_vertify, server.lastVerCode("13800000000"));
		find.findViewById(R.id.btn_confirm).performClick();
		waitFor(() -> find.isFinishing());
		assertEquals("密码已经重设,请使用新密码重新登录", toast());
		// The server keeps the MD5 of the new password, in the same form getMD5Str gives.
		assertEquals(Utils.getMD5Str("newpass1"), server.store.userByPhone("13800000000").passwordMd5);
	}

	@Test
	public void theOldPasswordIsCheckedBeforeItChanges() throws Exception {
		logIn();
		ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		type(modify, R.id.et_oldPwd, "123456");
		type(modify, R.id.et_newPwd, "123456");
		// Equal old and new passwords are refused on the device, so the toast is checked straight
		// away.
		modify.findViewById(R.id.btn_confirm).performClick();
		assertEquals("您输入的新密码与原密码相同，请重新输入", toast());
		// A wrong old password passes the local check and is refused by the server: the toast
		// changes, but the screen stays open.
		type(modify, R.id.et_oldPwd, "654321");
		type(modify, R.id.et_newPwd, "abcdef1");
		modify.findViewById(R.id.btn_confirm).performClick();
		waitFor(() -> !toast().startsWith("您输入"));
		assertFalse(modify.isFinishing());
		// The new-password field still holds abcdef1, so only the old password is retyped.
		type(modify, R.id.et_oldPwd, "123456");
		modify.findViewById(R.id.btn_confirm).performClick();
		waitFor(() -> modify.isFinishing());
		assertEquals("密码已修改", toast());
		// The restart that follows waits until the stored account logs in, so it also shows that
		// login works with the changed password.
		assertEquals(Utils.getMD5Str("abcdef1"), server.store.userByPhone("13800000000").passwordMd5);

		// a new start logs in with the new password
		startAgain();
	}

	@Test
	public void myCommentsAndMyFavouritesListBothTabs() throws Exception {
		logIn();
		MyCommentsActivity comments = Robolectric.buildActivity(MyCommentsActivity.class).setup().get();
		// Each screen holds two list pages, merchants in f_merchant and dishes in f_dishes, which
		// load separately.
		ListView merchantComments = list(comments.findViewById(R.id.f_merchant));
		ListView dishComments = list(comments.findViewById(R.id.f_dishes));
		// The counts include the list's own header and footer views, so more than 2 means at least
		// one row, and position 1 is the first row.
		waitFor(() -> merchantComments.getAdapter().getCount() > 2 && dishComments.getAdapter().getCount() > 2);
		assertEquals("狮子桥面馆", text(merchantComments.getAdapter().getView(1, null, merchantComments), R.id.tv_name));
		assertEquals("鸭血粉丝汤", text(dishComments.getAdapter().getView(1, null, dishComments), R.id.tv_name));

		MyFavoritesActivity favorites = Robolectric.buildActivity(MyFavoritesActivity.class).setup().get();
		ListView merchants = list(favorites.findViewById(R.id.f_merchant));
		ListView dishes = list(favorites.findViewById(R.id.f_dishes));
		waitFor(() -> merchants.getAdapter().getCount() > 2 && dishes.getAdapter().getCount() > 2);
		assertEquals("金陵小馆", text(merchants.getAdapter().getView(1, null, merchants), R.id.tv_name));
		assertEquals("红烧狮子头", text(dishes.getAdapter().getView(1, null, dishes), R.id.tv_name));
		// Tapping the first favourite merchant opens its detail screen, with its id passed as
		// fsd.merchant_id.
		merchants.performItemClick(null, 1, 1);
		Intent detail = shadowOf(favorites).getNextStartedActivity();
		assertEquals("m1", detail.getStringExtra("fsd.merchant_id"));
	}

	@Test
	public void messagesAskForALoginThenListClearTheBadgeAndEditRemovesRows() throws Exception {
		Const.ServiceLocation.cityId = "1";
		FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
		MainFragment main = (MainFragment) frame.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor(() -> main.getView() != null);
		TabHost tabs = frame.findViewById(android.R.id.tabhost);
		// Tab 2 is messages. While logged out it shows the 未登录 dialog instead, and after
		// cancelling, the test goes back to tab 0.
		tabs.setCurrentTab(2);
		waitFor(() -> dialog() != null);
		assertEquals("未登录", dialogTitle());
		clickDialog("取消");
		tabs.setCurrentTab(0);

		logIn();
		// This broadcast carries the unread count that the messages tab's badge shows.
		frame.sendBroadcast(new Intent("fsd.action.push_message_num_change").putExtra("fsd.push_msg_num", 3));
		waitFor(() -> true);
		View badge = shadowOf(shadowOf(tabs).getSpecByTag(MainFragment.TAB_MESSAGES)).getIndicatorAsView().findViewById(R.id.tv_badge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", ((TextView) badge).getText().toString());
		tabs.setCurrentTab(2);
		waitFor(() -> main.contentFragment.getView() != null);
		Fragment messages = main.contentFragment;
		assertTrue(messages instanceof MessagesFragment);
		ListView rows = list(messages.getView());
		waitFor(() -> rows.getAdapter().getCount() > 3);
		// Opening the list hides the badge and sets the stored unread count to zero.
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(0, Const.user.unReadMsgNum);

		// The bar's right button turns on edit mode, which shows a delete button on each row. A
		// delete removes the row at once, without waiting for the server.
		messages.getView().findViewById(R.id.sl_navigationRightButton).performClick();
		View first = rows.getAdapter().getView(1, null, rows);
		assertEquals(View.VISIBLE, first.findViewById(R.id.btn_delete).getVisibility());
		int count = rows.getAdapter().getCount();
		first.findViewById(R.id.btn_delete).performClick();
		assertEquals(count - 1, rows.getAdapter().getCount());

		// The detail screen must show the title of the tapped row, which after the delete is the
		// new first row.
		rows.performItemClick(null, 1, 1);
		MessageDetailActivity detail = next(frame);
		assertEquals(text(rows.getAdapter().getView(1, null, rows), R.id.tv_title), text(detail, R.id.tv_title));
	}
}
