/*
 * Lets a fragment page work like a BaseActivity screen. It builds its own bar above the content
 * and sends its requests through HttpTask, while dialogs, toasts, screen starts and images go to
 * the hosting activity, which must be a BaseActivity. Subclasses supply the content in
 * setContenView, which runs during onCreateView.
 */
package com.rennorio.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rennorio.Const;
import com.rennorio.net.HttpTask;
import com.rennorio.net.NetEvent;
import com.rennorio.net.RequestResult;

import org.json.JSONException;

/**
 * A page with its own NavigationBar, hidden unless showNavigationBar(true); the helpers go to the
 * hosting BaseActivity.
 */
public abstract class BaseFragment extends Fragment implements HttpTask.HttpTaskListener {
	public String title;
	protected String TAG = getClass().getSimpleName();
	protected LayoutInflater mLayoutInflater;
	protected NavigationBar navigationBar;

	/** The page's content, built once its navigation bar exists */
	public abstract View setContenView(LayoutInflater inflater);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		// The bar exists before setContenView runs, so a subclass may set it up there. Each new
		// view gets a new bar and root.
		navigationBar = new NavigationBar(getActivity());
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(navigationBar.getBar(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		showNavigationBar(false);
		// Height 0 with weight 1 gives the content all the space below the bar.
		root.addView(setContenView(inflater), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	public void showNavigationBar(boolean show) {
		navigationBar.getBar().setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private BaseActivity host() {
		// Throws ClassCastException if the host is not a BaseActivity. The helpers below also need
		// the fragment attached, because getActivity is null otherwise.
		return (BaseActivity) getActivity();
	}

	public void doPostRequest(String json, NetEvent event) {
		doPostRequest(json, event, true);
	}

	public void doPostRequest(String json, NetEvent event, boolean showProgress) {
		// The fragment receives the answer, while the activity serves as the progress dialog's
		// context, or null for no dialog.
		new HttpTask(this, showProgress ? getActivity() : null).execute(Const.SERVICE_URL, json, event);
	}

	@Override
	public void onRequestSuccess(RequestResult result) throws JSONException {
	}

	@Override
	public void onRequestFailer(RequestResult result) throws JSONException {
		// an answer may arrive after the page was left
		if (isAdded()) {
			showToast(result.errorMessage());
		}
	}

	/**
	 * Unlike the activity's version, the dialog is not returned.
	 */
	public void showAlert(String title, CharSequence message, DialogInterface.OnClickListener listener) {
		host().showAlert(title, message, listener);
	}

	public void showAlert(String title, CharSequence message, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		host().showAlert(title, message, positive, negative, listener);
	}

	public void showToast(String text) {
		host().showToast(text);
	}

	public void startActivityQuickly(Class<?> activity) {
		host().startActivityQuickly(activity);
	}

	public int dp2px(int dp) {
		return host().dp2px(dp);
	}

	public void loadWebImage(String image, ImageView view) {
		host().loadWebImage(image, view);
	}

	public void sendBoradcast(String action) {
		// The broadcast carries only the action, with no extras.
		getActivity().sendBroadcast(new Intent(action));
	}
}
