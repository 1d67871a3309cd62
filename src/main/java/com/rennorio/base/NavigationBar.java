/*
 * Builds a title bar from an inflated layout with three slots: left, title and right. The setters
 * swap what each slot holds. Each left or right setter first clears its whole slot, so only one of
 * the back button, the left button or a custom view shows at a time. A null text or a zero
 * resource id leaves the slot empty. Button clicks go to a NavigationListener; if none is set, the
 * back button falls back to the Activity's own back handling.
 */
package com.rennorio.base;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valledex.consumerapp.R;

public class NavigationBar implements View.OnClickListener {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private RelativeLayout bar;
	private LinearLayout leftContainer;
	private LinearLayout titleContainer;
	private LinearLayout rightContainer;
	private Button backBtn;
	private Button leftBtn;
	private Button rightBtn;
	private TextView titleText;
	private NavigationListener listener;

	public NavigationBar(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		// The layout is inflated with no parent, so the caller must add getBar() to a layout
		// before anything shows.
		bar = (RelativeLayout) mLayoutInflater.inflate(R.layout.sl_navigation_bar, null);
		leftContainer = (LinearLayout) bar.findViewById(R.id.sl_navigationLeftItemContainer);
		titleContainer = (LinearLayout) bar.findViewById(R.id.sl_navigationTitleViewContainer);
		rightContainer = (LinearLayout) bar.findViewById(R.id.sl_navigationRightItemContainer);
		backBtn = (Button) bar.findViewById(R.id.sl_navigationBackButton);
		leftBtn = (Button) bar.findViewById(R.id.sl_navigationLeftButton);
		rightBtn = (Button) bar.findViewById(R.id.sl_navigationRightButton);
		backBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		titleText = (TextView) bar.findViewById(R.id.sl_navigationTitleTextView);

		// Default state is the back button on the left and an empty right slot, because a null
		// right text adds nothing after clearing.
		setLeftBtnAsBack(true);
		setRightBtnText(null);
	}

	public NavigationBar(Context context, NavigationListener listener) {
		this(context);
		this.listener = listener;
	}

	public void setTitle(CharSequence text) {
		titleText.setText(text);
	}

	public void setTitle(int resid) {
		titleText.setText(resid);
	}

	/**
	 * Passing null puts the built-in title text view back in place of any custom view.
	 */
	public void setCustomTitleView(View title) {
		titleContainer.removeAllViews();
		if (title == null) {
			titleContainer.addView(titleText);
		} else {
			titleContainer.addView(title);
		}
	}

	public void setCustomLeftNavigationItems(View left) {
		leftContainer.removeAllViews();
		if (left == null) {
			leftContainer.addView(backBtn);
		} else {
			leftContainer.addView(left);
		}
	}

	public void setLeftBtnAsBack(boolean isback) {
		leftContainer.removeAllViews();
		leftContainer.addView(isback ? backBtn : leftBtn);
	}

	/**
	 * A null text removes the back button and leaves the left slot empty rather than keeping the
	 * old label.
	 */
	public void setBackBtnText(CharSequence text) {
		leftContainer.removeAllViews();
		if (text != null) {
			backBtn.setText(text);
			leftContainer.addView(backBtn);
		}
	}

	/**
	 * Resource id 0 counts as no text and empties the slot in the same way.
	 */
	public void setBackBtnText(int resid) {
		leftContainer.removeAllViews();
		if (resid != 0) {
			backBtn.setText(resid);
			leftContainer.addView(backBtn);
		}
	}

	public void setCustomRightNavigationItems(View right) {
		rightContainer.removeAllViews();
		if (right == null) {
			rightContainer.addView(rightBtn);
		} else {
			rightContainer.addView(right);
		}
	}

	public void setLeftBtnText(CharSequence text) {
		leftContainer.removeAllViews();
		if (text != null) {
			leftBtn.setText(text);
			leftContainer.addView(leftBtn);
		}
	}

	public void setLeftBtnText(int resid) {
		leftContainer.removeAllViews();
		if (resid != 0) {
			leftBtn.setText(resid);
			leftContainer.addView(leftBtn);
		}
	}

	public void setRightBtnText(CharSequence text) {
		rightContainer.removeAllViews();
		if (text != null) {
			rightBtn.setText(text);
			rightContainer.addView(rightBtn);
		}
	}

	public void setRightBtnText(int resid) {
		rightContainer.removeAllViews();
		if (resid != 0) {
			rightBtn.setText(resid);
			rightContainer.addView(rightBtn);
		}
	}

	public void setListener(NavigationListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Clicks are matched by identity against the three stored buttons, so a custom view added
		// to a slot gets no dispatch here.
		if (v == backBtn) {
			if (listener != null) {
				listener.onBackAction(this);
			} else {
				// With no listener, back works only when the Context is an Activity; from any
				// other Context the click does nothing.
				if (this.mContext instanceof Activity) {
					((Activity) this.mContext).onBackPressed();
				}
			}
		} else if (v == leftBtn) {
			if (listener != null) {
				listener.onLeftBtnAction(this);
			}
		} else if (v == rightBtn) {
			if (listener != null) {
				listener.onRightBtnAction(this);
			}
		}

	}

	public Button getBackBtn() {
		return backBtn;
	}

	public Button getLeftBtn() {
		return leftBtn;
	}

	public Button getRightBtn() {
		return rightBtn;
	}

	public TextView getTitleTextView() {
		return titleText;
	}

	public RelativeLayout getBar() {
		return bar;
	}

	/**
	 * Each callback receives the bar itself, so one listener can serve several bars.
	 */
	public interface NavigationListener {
		void onBackAction(NavigationBar navigationBar);

		void onLeftBtnAction(NavigationBar navigationBar);

		void onRightBtnAction(NavigationBar navigationBar);
	}

}
