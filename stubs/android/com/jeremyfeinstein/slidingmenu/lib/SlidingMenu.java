// Stand-in for the SlidingMenu library: a FrameLayout holding the activity's content with a
// side menu shown above it on toggle(), without sliding animation; not the real library.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	private int mMode = LEFT;
	private int mTouchModeAbove;
	private int mShadowDrawableRes;
	private int mShadowWidthRes;
	private int mBehindOffsetRes;
	private int mBehindWidth;
	private float mFadeDegree;
	private FrameLayout mMenuContainer;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * Stored only: no drag gestures open the menu here.
	 */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawableRes = resId;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidthRes = resId;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffsetRes = resId;
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/** Moves the activity's content views into this view and puts this view in their place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored and the content is always moved, whereas SlidingMenu's
		// SLIDING_WINDOW wraps the window decor.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child, child.getLayoutParams());
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu into a hidden container on the mode's side, above the content. */
	public void setMenu(int layoutRes) {
		mMenuContainer = new FrameLayout(getContext());
		mMenuContainer.setClickable(true);
		LayoutInflater.from(getContext()).inflate(layoutRes, mMenuContainer, true);
		mMenuContainer.setVisibility(View.GONE);
		// mBehindWidth is read only here, so setBehindWidth must come first; the behind offset is
		// stored but ignored, unlike SlidingMenu.
		addView(mMenuContainer, new FrameLayout.LayoutParams(mBehindWidth,
				ViewGroup.LayoutParams.MATCH_PARENT, mMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else if (mMenuContainer != null)
			mMenuContainer.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		if (mMenuContainer != null)
			mMenuContainer.setVisibility(View.GONE);
	}

	public boolean isMenuShowing() {
		return mMenuContainer != null && mMenuContainer.getVisibility() == View.VISIBLE;
	}
}
