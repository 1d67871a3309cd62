/*
 * Shows a swipeable guide of four images with three indicator dots, and leaves it for the main
 * screen when the user drags far enough past the third page. On leaving, it stores
 * Const.VERSION_CODE under "guide_version" in the app preferences. The current page survives
 * recreation through the saved-state bundle, and the back button is swallowed so the swipe is the
 * only way out.
 */
package com.valledex.consumerapp.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valledex.consumerapp.FrameActivity;
import com.valledex.consumerapp.R;
import com.rennorio.Const;
import com.rennorio.base.BaseActivity;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private static final String STATE_POSITION = "STATE_POSITION";
	private ViewPager pager;
	private ImageView dot1, dot2, dot3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_guide);
		showNavigationBar(false);
		// Defaults to the first page; a restored bundle overrides it with the page saved in
		// onSaveInstanceState.
		int pagerPosition = 0;

		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		dot1 = (ImageView) findViewById(R.id.iv_1);
		dot2 = (ImageView) findViewById(R.id.iv_2);
		dot3 = (ImageView) findViewById(R.id.iv_3);
		pager = (ViewPager) findViewById(R.id.pager);

		// Four images but three dots: index 3 lights no dot in onPageSelected, and dragging off
		// index 2 usually leaves the guide before that page settles.
		pager.setAdapter(new ImagePagerAdapter(new int[] {
				R.drawable.info_01,
				R.drawable.info_02,
				R.drawable.info_03,
				R.drawable.info_background
		}));
		pager.setCurrentItem(pagerPosition);
		pager.setOnPageChangeListener(this);
	}

	/**
	 * An empty body ignores back presses, so the guide closes only through the swipe in
	 * onPageScrolled.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	/**
	 * Builds each page on demand from a drawable id; pages hold no state, so saveState returns
	 * null and restoreState does nothing.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private int[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(int[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Inflated unattached and added by hand; the layout root is cast to ImageView, so
			// item_guide must have an ImageView as its root or the cast throws.
			View imageLayout = inflater.inflate(R.layout.item_guide, view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout;
			imageView.setImageResource(images[position]);
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key returned by instantiateItem is the view itself, so equality with the
			// view is the whole check.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Swiping past the last guide page opens the main screen, once: later scroll callbacks of
		// the same swipe find this activity finishing
		if (position == 2 && positionOffsetPixels > dp2px(120) && !isFinishing()) {
			startActivityQuickly(FrameActivity.class);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			// Without preferences the main screen still opens but the version is not stored;
			// commit writes synchronously.
			if (Const.mApplicationPreferences != null) {
				// 打开新版本免引导
				SharedPreferences.Editor editor = Const.mApplicationPreferences.edit();
				editor.putInt("guide_version", Const.VERSION_CODE);
				editor.commit();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageSelected(int position) {
		// All three dots go gray first, then the selected one turns orange; position 3 matches no
		// case, so all stay gray.
		dot1.setImageResource(R.drawable.dot_gray);
		dot2.setImageResource(R.drawable.dot_gray);
		dot3.setImageResource(R.drawable.dot_gray);
		switch (position) {
		case 0:
			dot1.setImageResource(R.drawable.dot_orange);
			break;
		case 1:
			dot2.setImageResource(R.drawable.dot_orange);
			break;
		case 2:
			dot3.setImageResource(R.drawable.dot_orange);
			break;
		default:
			break;
		}
	}

}
