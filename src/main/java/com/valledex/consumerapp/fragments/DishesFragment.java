/*
 * Hosts the dish browsing screen: a navigation bar whose title is a search field, an area button
 * and a sort radio group above a content slot that swaps between DishesListFragment and
 * AreaListFragment. Sort choices go into the static positionSeq and assessSeq, which
 * DishesListFragment reads when it builds its request, and a refresh_dishes_list broadcast then
 * makes that list reload. A city_changed broadcast relabels the city button, resets the area label
 * and pulls the list down to refresh. Submitting the search field opens DishesSearchResultActivity
 * with the typed keyword.
 */
package com.valledex.consumerapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valledex.consumerapp.FrameActivity;
import com.valledex.consumerapp.R;
import com.valledex.consumerapp.activities.CityChooseActivity;
import com.valledex.consumerapp.activities.DishesSearchResultActivity;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseFragment;
import com.rennorio.base.NavigationBar;

public class DishesFragment extends BaseFragment implements AreaListFragment.OnAreaChangeListener, View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, TextView.OnEditorActionListener, NavigationBar.NavigationListener {

	private Button mBtnArea;	
	private RadioGroup mSortGroup;
	private EditText mDishesSearchEdit;
	public static int positionSeq = -1;
	/**
	 * Both flags are read by DishesListFragment; starting at -1 and 0, the first request carries
	 * the same pair the praise button sets.
	 */
	public static int assessSeq = 0;
	
	/**
	 * The dish list for the content slot; the area picker replaces it there and this same instance
	 * is put back.
	 */
	private BaseFragment contentFragment;
	/**
	 * Set in onCreate, which runs before setContenView builds the search field with it.
	 */
	private FrameActivity activity = null;
	
	@Override
	public View setContenView(LayoutInflater inflater) {
		showNavigationBar(true);
		// The search field reuses the title view's own LayoutParams object, with every margin
		// zeroed.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) navigationBar.getTitleTextView().getLayoutParams();
		int margin = dp2px(0);
		params.setMargins(margin, margin, margin, margin);
		
		mDishesSearchEdit = new EditText(activity);
		mDishesSearchEdit.setLayoutParams(params);
		mDishesSearchEdit.setSingleLine();
		mDishesSearchEdit.setBackgroundResource(R.drawable.et_search_bg);
		mDishesSearchEdit.clearFocus();
		mDishesSearchEdit.setHint(R.string.hint_search_dishes);
		mDishesSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mDishesSearchEdit.setOnEditorActionListener(this);
		
		// The field must be in the bar first, because the placeholder below is added to the
		// field's parent.
		navigationBar.setCustomTitleView(mDishesSearchEdit);
		
		// focusable placeholder so the search field does not grab focus on start
		TextView substitute = new TextView(getActivity());
		substitute.setFocusable(true);   
		substitute.setFocusableInTouchMode(true); 
		((ViewGroup)mDishesSearchEdit.getParent()).addView(substitute, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		substitute.requestFocus();
		
		navigationBar.setLeftBtnText(Const.ServiceLocation.cityName == null ? "城市" : Const.ServiceLocation.cityName);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.btn_city);//选择城市
		navigationBar.setRightBtnText("");
		navigationBar.getRightBtn().setBackgroundResource(R.drawable.nav_button_menu);
		navigationBar.setListener(this);
		return inflater.inflate(R.layout.view_dishes, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mBtnArea = (Button) view.findViewById(R.id.btn_area);
		mBtnArea.setText("全部区域");
		mBtnArea.setOnClickListener(this);
		mSortGroup = (RadioGroup) view.findViewById(R.id.rg_sort);
		mSortGroup.setOnCheckedChangeListener(this);
		
		contentFragment = new DishesListFragment(); 

		getChildFragmentManager().beginTransaction().replace(R.id.realtabcontent, contentFragment).commit();
	}
	
	private BroadcastReceiver receiver = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (FrameActivity) getActivity();
		
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Relabels the city button, drops the area label back to all areas and reloads the
				// list; the reload is skipped if the slot holds anything other than
				// DishesListFragment.
				String cityName = intent.getStringExtra("cityName");
				navigationBar.setLeftBtnText(cityName);
				mBtnArea.setText("全部区域");
				if (contentFragment instanceof DishesListFragment) {
					((DishesListFragment) contentFragment).onPullDownToRefresh(null);
				}
			}
		};
		// Registered for the fragment's whole life and unregistered in onDestroy.
		getActivity().registerReceiver(receiver, new IntentFilter("fsd.action.city_changed"));
	}
	
	@Override
	public void onDestroy() {
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onAreaChanged() {
		// Called by AreaListFragment after a pick: the region label wins over the district label,
		// and with neither id set the button shows all areas; the dish list then returns to the
		// slot.
		mBtnArea.setSelected(false);
		if (!Utils.isStringEmpty(Const.ServiceLocation.regionId)) {
			mBtnArea.setText(Const.ServiceLocation.regionName);
		}
		else if (!Utils.isStringEmpty(Const.ServiceLocation.disId)) {
			mBtnArea.setText(Const.ServiceLocation.disName);
		}
		else {
			mBtnArea.setText("全部区域");
		}
		getChildFragmentManager().beginTransaction().replace(R.id.realtabcontent, contentFragment).commit();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Both flags drop to -1 first, so a distance or praise pick leaves exactly one at 0; e.g.
		// praise gives positionSeq -1 and assessSeq 0, and any other button leaves both at -1.
		positionSeq = -1;
		assessSeq = -1;
		if (checkedId == R.id.btn_distance) {
			positionSeq = 0;
		}
		else if (checkedId == R.id.btn_praise) {
			assessSeq = 0;
		}
		sendBoradcast("fsd.action.refresh_dishes_list");
	}
	
	@Override
	public void onClick(View v) {
	
		if (v == mBtnArea) {
			// The selected state tracks the slot: selected shows the area picker, unselected puts
			// the dish list back.
			mBtnArea.setSelected(!mBtnArea.isSelected());
			if (mBtnArea.isSelected()) {
				AreaListFragment area = new AreaListFragment(this);
				getChildFragmentManager().beginTransaction().replace(R.id.realtabcontent, area).commit();
			}
			else {
				getChildFragmentManager().beginTransaction().replace(R.id.realtabcontent, contentFragment).commit();
			}
		}
	}
	
	@Override
	public void onBackAction(NavigationBar nb) {
	}

	@Override
	public void onLeftBtnAction(NavigationBar nb) {
		startActivityQuickly(CityChooseActivity.class);
	}

	@Override
	public void onRightBtnAction(NavigationBar nb) {
		// The right button toggles the side menu owned by FrameActivity.
		activity.getMenu().toggle();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returns true only for the search field, telling the platform the action was consumed.
		boolean handled = false;
		String keyword = v.getText().toString();
		// A hardware Enter calls this on key down and again on key up: only the down searches.
		if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
			return true;
		}
	
		// A soft keyboard search arrives with a null event and comes straight here; the keyword
		// goes out as typed, empty text included.
		if (v == mDishesSearchEdit) {
			System.out.println("===="+"dishes"+"==="+ keyword);
			Intent i = new Intent(activity, DishesSearchResultActivity.class);
			i.putExtra("fsd.search.keyword", keyword);
			startActivity(i);
			handled = true;
		}
		return handled;
	}
}
