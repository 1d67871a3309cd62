/*
 * Two-level area picker: a district list, and beside it the regions of the chosen district, read
 * from the local database city row whose city_id equals Const.ServiceLocation.cityId. Each
 * adapter's addAll prepends the entry returned by District.all() or Region.all(). A pick writes
 * the choice into the static Const.ServiceLocation fields and then calls the listener's
 * onAreaChanged.
 */
package com.valledex.consumerapp.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.valledex.consumerapp.R;
import com.valledex.sqlite.CityStructure;
import com.rennorio.Const;
import com.rennorio.base.BaseFragment;

import java.util.Collection;

/**
 * The listener is passed through a non-default constructor, and the lint check that flags this is
 * suppressed.
 */
@SuppressLint("ValidFragment")
public class AreaListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private ListView mAreaList, mRegionList;
	private AreaAdapter mAreaAdapter;
	private RegionAdapter mRegionAdapter;
	/**
	 * Index of the highlighted district. Region clicks also read it to find the district the shown
	 * regions belong to.
	 */
	private int curAreaPosition = 0;
	private OnAreaChangeListener listener;

	public AreaListFragment(OnAreaChangeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public View setContenView(LayoutInflater inflater) {
		return mLayoutInflater.inflate(R.layout.fr_areas, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAreaAdapter = new AreaAdapter(getActivity(),
				android.R.layout.simple_list_item_1);
		mRegionAdapter = new RegionAdapter(getActivity(),
				android.R.layout.simple_list_item_1);
		mAreaList = (ListView) view.findViewById(R.id.lv_area);
		mAreaList.setOnItemClickListener(this);
		mAreaList.setAdapter(mAreaAdapter);
		mRegionList = (ListView) view.findViewById(R.id.lv_region);
		mRegionList.setOnItemClickListener(this);
		mRegionList.setAdapter(mRegionAdapter);
		
		// If no city row matches, the district list stays empty.
		CityStructure.City city = new Select().from(CityStructure.City.class).where("city_id = ?", Const.ServiceLocation.cityId).executeSingle();
		if (city != null) {
			mAreaAdapter.addAll(city.districts());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mAreaList) {
			curAreaPosition = position;
			CityStructure.District dis = mAreaAdapter.getItem(position);
			// A district with a non-null disId only loads its regions, and nothing is saved until
			// a region is picked. A null disId clears all four location fields and notifies at
			// once.
			if (dis.disId != null) {
				mRegionAdapter.clear();
				mRegionAdapter.addAll(dis.regions());
				mAreaAdapter.notifyDataSetChanged();
			} else {
				Const.ServiceLocation.regionId = null;
				Const.ServiceLocation.regionName = null;
				Const.ServiceLocation.disId = null;
				Const.ServiceLocation.disName = null;
				if (listener != null) {
					listener.onAreaChanged();
				}
			}
		} else if (parent == mRegionList) {
			// The district is taken from curAreaPosition, which the last district click set.
			CityStructure.District dis = mAreaAdapter.getItem(curAreaPosition);
			CityStructure.Region reg = mRegionAdapter.getItem(position);
			// A region with a null regionId saves only the district and clears the region fields.
			if (reg.regionId != null) {
				Const.ServiceLocation.regionId = reg.regionId;
				Const.ServiceLocation.regionName = reg.regionName;
			} else {
				Const.ServiceLocation.regionId = null;
				Const.ServiceLocation.regionName = null;
			}
			Const.ServiceLocation.disId = dis.disId;
			Const.ServiceLocation.disName = dis.disName;
			if (listener != null) {
				listener.onAreaChanged();
			}
		}
	}

	public class AreaAdapter extends ArrayAdapter<CityStructure.District> {
		private int resourceId;

		public AreaAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			resourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(resourceId, null);
			}
			TextView text = (TextView) convertView
					.findViewById(android.R.id.text1);
			text.setText(getItem(position).disName);
			if (position == curAreaPosition) {
				convertView.setBackgroundColor(getResources().getColor(
						R.color.text_gray));
			} else {
				convertView.setBackgroundColor(0xffeeeeee);
			}
			return convertView;
		}

		@Override
		public void addAll(Collection<? extends CityStructure.District> collection) {
			// The all() entry always takes position 0; for example, a city with 3 districts yields
			// 4 rows.
			add(CityStructure.District.all());
			for (CityStructure.District dis : collection) {
				add(dis);
			}
		}

	}

	public class RegionAdapter extends ArrayAdapter<CityStructure.Region> {
		private int resourceId;

		public RegionAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			resourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(resourceId, null);
			}
			TextView text = (TextView) convertView
					.findViewById(android.R.id.text1);
			text.setText(getItem(position).regionName);
			return convertView;
		}

		@Override
		public void addAll(Collection<? extends CityStructure.Region> collection) {
			// As with districts, the all() region sits at position 0 ahead of the district's own
			// regions.
			add(CityStructure.Region.all());
			for (CityStructure.Region reg : collection) {
				add(reg);
			}
		}
	}
	
	public interface OnAreaChangeListener {
		public void onAreaChanged();
	}

}
