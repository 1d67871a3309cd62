/*
 * Drives the side menu of a FrameActivity under Robolectric: each test starts on the main page,
 * opens a page through a menu item, acts on its views and checks the screen, shared preferences,
 * Const flags, the local cache or the stub server's stored feedback. page() always returns
 * whatever fragment currently fills content_frame. For that reason open() waits before it returns,
 * and view() is only reliable after that wait; earlier it would search the previous page or hit a
 * null view.
 */
package com.valledex.consumerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rennorio.Const;
import com.valledex.consumerapp.frame.AboutFragment;
import com.valledex.consumerapp.frame.CoorperationFragment;
import com.valledex.consumerapp.frame.FeedbackFrament;
import com.valledex.consumerapp.frame.HelpsFragment;
import com.valledex.consumerapp.frame.MainFragment;
import com.valledex.consumerapp.frame.SettingFragment;
import com.valledex.sqlite.GetHelpList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Side menu, settings, help, feedback, about and cooperation */
public class MenuTest extends AppSupport {
	/**
	 * Rebuilt before every test; the helpers below read its fragment manager and its side menu.
	 */
	private FrameActivity frame;

	@Before
	public void openMainScreen() throws Exception {
		// Set before the activity is built, so the main page starts with a service city already
		// chosen.
		Const.ServiceLocation.cityId = "1";
		frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
		// Fragment commits run later, so setup waits until MainFragment fills content_frame before
		// any test touches it.
		waitFor(() -> page() instanceof MainFragment);
	}

	private Fragment page() {
		return frame.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Opens a side menu item and waits for its page */
	private <T extends Fragment> T open(int item, Class<T> c) throws Exception {
		frame.getMenu().findViewById(item).performClick();
		// Both checks are needed: the fragment can be attached before its view exists, and view()
		// would then fail on a null view.
		waitFor(() -> c.isInstance(page()) && page().getView() != null);
		return c.cast(page());
	}

	private <T extends View> T view(int id) {
		// Searches only the current page's view, so ids that belong to the side menu or to an
		// earlier page are not found here.
		return page().getView().findViewById(id);
	}

	@Test
	public void theMenuOpensEachPageBackReturnsToMainAndBackOnMainAsksToExit() throws Exception {
		// The merchants list lives in MainFragment's inner fragment, whose view is also built
		// later, hence its own wait.
		Fragment merchants = ((MainFragment) page()).contentFragment;
		waitFor(() -> merchants.getView() != null);
		merchants.getView().findViewById(R.id.sl_navigationRightButton).performClick();
		assertTrue(frame.getMenu().isMenuShowing());
		open(R.id.i_coorperation, CoorperationFragment.class);
		// Choosing a menu item must also close the menu.
		assertFalse(frame.getMenu().isMenuShowing());
		assertEquals("商户合作", ((TextView) view(R.id.sl_navigationTitleTextView)).getText().toString());
		// The page's own back button here, and the system back below, must both lead to
		// MainFragment.
		view(R.id.sl_navigationBackButton).performClick();
		waitFor(() -> page() instanceof MainFragment);

		open(R.id.i_about, AboutFragment.class);
		assertEquals("v" + Const.VERSION_NAME, ((TextView) view(R.id.tv_versionName)).getText().toString());
		frame.onBackPressed();
		waitFor(() -> page() instanceof MainFragment);
		// A second back on the main page does not leave at once: it shows an exit dialog, and
		// confirming it finishes the activity and clears IS_INIT_SUCCESS, so a later start
		// initialises again.
		frame.onBackPressed();
		assertEquals("退出", dialogTitle());
		clickDialog("退出");
		assertTrue(frame.isFinishing());
		assertFalse(ConsumerApplication.IS_INIT_SUCCESS);
	}

	@Test
	public void settingsSwitchPushAndTrafficSavingAndClearTheImageCache() throws Exception {
		open(R.id.i_setting, SettingFragment.class);
		ToggleButton push = view(R.id.tb_push), saving = view(R.id.tb_flowSaving);
		// Push starts on; one click stores false under SETTINGS_NOTIFICATION_ENABLED in
		// client_preferences. The read defaults to true, so a key that was never written also
		// fails the check.
		assertTrue(push.isChecked());
		push.performClick();
		assertFalse(frame.getSharedPreferences("client_preferences", 0).getBoolean("SETTINGS_NOTIFICATION_ENABLED", true));
		// Traffic saving starts off and is read back through Const, proving the toggle writes
		// where Const reads.
		assertFalse(Const.isFlowSaving());
		saving.performClick();
		assertTrue(Const.isFlowSaving());
		view(R.id.btn_clearCache).performClick();
		// Only the frame of the message is checked, since the cache size in bytes depends on what
		// was stored; the toast itself doubles as the failure message.
		assertTrue(toast(), toast().startsWith("清除缓存文件 ") && toast().endsWith("B"));
	}

	@Test
	public void helpIsServedOnceThenReadFromTheCacheAndRowsExpand() throws Exception {
		open(R.id.i_helps, HelpsFragment.class);
		ListView list = ((PullToRefreshListView) view(R.id.pull_refresh_list)).getRefreshableView();
		// More than three rows means the help list has arrived from the server.
		waitFor(() -> list.getAdapter().getCount() > 3);
		// Id of the cached help row; the second visit must find this same row instead of storing a
		// new one.
		Long cached = GetHelpList.getDetail().getId();
		// A fresh row from the adapter; each click on it flips its answer between shown and
		// hidden.
		View row = list.getAdapter().getView(1, null, list);
		assertTrue(((TextView) row.findViewById(R.id.tv_title)).getText().toString().startsWith("0."));
		list.performItemClick(row, 1, 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_answer).getVisibility());
		list.performItemClick(row, 1, 1);
		assertEquals(View.GONE, row.findViewById(R.id.tv_answer).getVisibility());

		frame.onBackPressed();
		waitFor(() -> page() instanceof MainFragment);
		open(R.id.i_helps, HelpsFragment.class);
		ListView again = ((PullToRefreshListView) view(R.id.pull_refresh_list)).getRefreshableView();
		// The reopened list must reach the same size before the cache ids are compared.
		waitFor(() -> again.getAdapter().getCount() == list.getAdapter().getCount());
		assertEquals(cached, GetHelpList.getDetail().getId());
	}

	@Test
	public void feedbackNeedsContentAValidPhoneAndTheShownCode() throws Exception {
		open(R.id.i_feedback, FeedbackFrament.class);
		EditText content = view(R.id.et_feedContent), phone = view(R.id.et_phoneNum), code = view(R.id.et_verifyCode);
		View submit = view(R.id.btn_submit);
		// Empty content is refused before anything else is checked.
		submit.performClick();
		assertEquals("请输入反馈内容哦！", toast());
		content.setText("菜单图片加载太慢");
		// The counter shows typed characters out of 200: the eight-character text gives 8/200.
		assertEquals("8/200", ((TextView) view(R.id.tv_tip)).getText().toString());
		phone.setText("12345");
		submit.performClick();
		assertEquals("请输入有效的手机号哦！", toast());
		// The phone is optional: an empty field passes, and only a malformed number is refused.
		phone.setText("");
		String shown = ((TextView) view(R.id.tv_verifyCode)).getText().toString();
		// Picks a guess that always differs from the shown code, so the mismatch is certain.
		code.setText(shown.equals("0000") ? "0001" : "0000");
		submit.performClick();
		assertEquals("您输入的验证码不正确", toast());
		// The right code with a leading space is still accepted.
		code.setText(" " + shown);
		submit.performClick();
		waitFor(() -> page() instanceof MainFragment);
		assertEquals("感谢您的反馈", toast());
		// Reads the newest feedback stored by the stub server to prove the text reached it.
		assertEquals("菜单图片加载太慢", server.store.feedback.get(server.store.feedback.size() - 1).content);
	}
}
