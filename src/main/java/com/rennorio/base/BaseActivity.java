/*
 * Builds each screen as a vertical layout with the app's NavigationBar on top and the subclass's
 * layout filling the rest, and gives subclasses shared request, dialog, toast and image helpers.
 * onCreate must run before setContentView, because it creates the inflater and the root that the
 * override adds to. Requests go out through HttpTask with this activity as listener. By default a
 * failure toasts the server's message, and a success does nothing until a subclass overrides
 * onRequestSuccess.
 */
package com.rennorio.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rennorio.Const;
import com.rennorio.net.HttpTask;
import com.rennorio.net.NetEvent;
import com.rennorio.net.RequestResult;
import com.valledex.consumerapp.R;
import com.valledex.consumerapp.components.MyAlertDialog;

import org.json.JSONException;

/**
 * Every screen's base: its content sits under the app's own NavigationBar, and it answers the
 * requests it sends through HttpTask.
 */
public class BaseActivity extends FragmentActivity implements HttpTask.HttpTaskListener {
	protected String TAG = getClass().getSimpleName();
	protected LayoutInflater mLayoutInflater;
	protected NavigationBar navigationBar;
	/**
	 * Shared by every loadWebImage call. Images are cached in memory and on disk, and an empty
	 * address or a failed load shows the placeholder.
	 */
	protected DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
			.showImageForEmptyUri(R.drawable.ic_holder).showImageOnFail(R.drawable.ic_holder).build();
	private LinearLayout mRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutInflater = getLayoutInflater();
		navigationBar = new NavigationBar(this);
		mRoot = new LinearLayout(this);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mRoot.addView(navigationBar.getBar(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Calls the framework's setContentView directly, since the override below would try to add
		// the root to itself.
		super.setContentView(mRoot);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflating against mRoot without attaching keeps the layout's own parameters valid, and
		// height 0 with weight 1 gives the content all the space below the bar. Each call adds
		// another child. The View overload is not overridden, so calling it replaces the bar as
		// well.
		View content = mLayoutInflater.inflate(layoutResID, mRoot, false);
		mRoot.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Keeps the window title and the bar's title the same.
		navigationBar.setTitle(title);
	}

	public void showNavigationBar(boolean show) {
		navigationBar.getBar().setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void doPostRequest(String json, NetEvent event) {
		doPostRequest(json, event, true);
	}

	/** Posts to the service address; the progress dialog shows while it runs when asked */
	public void doPostRequest(String json, NetEvent event, boolean showProgress) {
		// The second HttpTask argument is this activity when progress is wanted and null
		// otherwise. The task gets the service address, the JSON text and the event.
		new HttpTask(this, showProgress ? this : null).execute(Const.SERVICE_URL, json, event);
	}

	@Override
	public void onRequestSuccess(RequestResult result) throws JSONException {
	}

	@Override
	public void onRequestFailer(RequestResult result) throws JSONException {
		showToast(result.errorMessage());
	}

	public MyAlertDialog showAlert(String title, CharSequence message, DialogInterface.OnClickListener listener) {
		// A single positive button labelled 确定, with no icon, and not cancelable.
		return showAlert(title, 0, message, listener, false, "确定", null, null);
	}

	public MyAlertDialog showAlert(String title, CharSequence message, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		return showAlert(title, 0, message, listener, false, positive, null, negative);
	}

	/** A null button text leaves that button out */
	public MyAlertDialog showAlert(String title, int icon, CharSequence message, DialogInterface.OnClickListener listener,
			boolean cancelable, String positive, String neutral, String negative) {
		// The one listener gets every button's click; the which argument of
		// DialogInterface.OnClickListener tells the buttons apart.
		MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setCancelable(cancelable).setIcon(icon);
		if (positive != null) {
			builder.setPositiveButton(positive, listener);
		}
		if (neutral != null) {
			builder.setNeutralButton(neutral, listener);
		}
		if (negative != null) {
			builder.setNegativeButton(negative, listener);
		}
		MyAlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void startActivityQuickly(Class<?> activity) {
		startActivity(new Intent(this, activity));
	}

	public int dp2px(int dp) {
		// Rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5 + 0.5, so 5 px.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Loads an image named by the server; in traffic-saving mode only cached images show */
	public void loadWebImage(String image, ImageView view) {
		ImageLoader loader = ImageLoader.getInstance();
		// The loader is a shared singleton, so this switch applies to every load from now on, not
		// just this one.
		loader.denyNetworkDownloads(Const.isFlowSaving());
		// A null name passes a null address, which shows the empty-address placeholder from
		// options.
		loader.displayImage(image == null ? null : Const.ZhaoChi.imageUrlPrefix + image, view, options);
	}
}
