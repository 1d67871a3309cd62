/*
 * Lets the user pick a service city, either from an alphabetical list with sticky letter headers
 * or by tapping the city found by location. Either path writes the city's id and name into
 * Const.ServiceLocation and clears the district and region. It then broadcasts
 * "fsd.action.city_changed" with cityName and cityId and finishes. The city data is read from
 * CityStructure.getDetail() once, when the activity is constructed. The adapter sorts that data by
 * first letter so that the headers group correctly.
 */
package com.valledex.consumerapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.CityStructure;
import com.rennorio.Const;
import com.rennorio.base.BaseActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 城市选择
 */
public class CityChooseActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Shared by the adapter and by the located-city click. onClick allows it to be null.
	 */
	private CityStructure.Detail cityStructureDetail = CityStructure.getDetail();
	private TextView mLocationCity;
	private MyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_citychoose);
		setTitle("选择城市");

		mLocationCity = (TextView) findViewById(R.id.tv_location_city);
		// When no location is known, the label reads "unknown" in place of a city name.
		mLocationCity.setText("定位城市:" + (Const.locationAddress == null ? "未知" : Const.locationAddress.city));
		mLocationCity.setClickable(Const.locationAddress != null);
		mLocationCity.setOnClickListener(this);

		StickyListHeadersListView stickyList = (StickyListHeadersListView) findViewById(R.id.list);
		mAdapter = new MyAdapter(this);
		stickyList.setAdapter(mAdapter);
		stickyList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CityStructure.City city = mAdapter.getItem(position);
		Const.ServiceLocation.cityId = city.cityId;
		Const.ServiceLocation.cityName = city.cityName;
		// District and region ids belong to the previous city, so they are reset rather than
		// carried over.
		Const.ServiceLocation.disId = null;
		Const.ServiceLocation.disName = null;
		Const.ServiceLocation.regionId = null;
		Const.ServiceLocation.regionName = null;
		// The broadcast carries both the name and the id of the chosen city. The location-button
		// path sends the same broadcast.
		Intent intent = new Intent("fsd.action.city_changed");
		intent.putExtra("cityName", city.cityName);
		intent.putExtra("cityId", city.cityId);
		sendBroadcast(intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		// Without a located address, a tap does nothing.
		if (Const.locationAddress != null) {
			CityStructure.City city = null;
			if (cityStructureDetail != null) {
				// The located city name is matched against the known cities. A null result means
				// the city is not in the supported list, which leads to the toast below.
				city = cityStructureDetail.getCityByName(Const.locationAddress.city);
			}
			if (city != null) {
				Const.ServiceLocation.cityId = city.cityId;
				Const.ServiceLocation.cityName = city.cityName;
				Const.ServiceLocation.disId = null;
				Const.ServiceLocation.disName = null;
				Const.ServiceLocation.regionId = null;
				Const.ServiceLocation.regionName = null;
				Intent intent = new Intent("fsd.action.city_changed");
				intent.putExtra("cityName", city.cityName);
				intent.putExtra("cityId", city.cityId);
				sendBroadcast(intent);
				finish();
			} else {
				showToast("暂不支持您选择的城市");
				System.out.println("========没有匹配的城市");
			}
		}
	}

	public class MyAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private List<CityStructure.City> citys;
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			citys = cityStructureDetail.citys();
			// Collections.sort is stable and sorts the returned list in place. Cities that share a
			// first letter become adjacent and keep their relative order, which the header
			// grouping relies on. String.compareTo is case-sensitive, so "B" sorts before "a".
			Collections.sort(citys, new Comparator<CityStructure.City>() {
				@Override
				public int compare(CityStructure.City left, CityStructure.City right) {
					return left.firstLetter.compareTo(right.firstLetter);
				}
			});
		}

		@Override
		public int getCount() {
			return citys.size();
		}

		@Override
		public CityStructure.City getItem(int position) {
			return citys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_city, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(getItem(position).cityName);

			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.item_city_header, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.tv_hname);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}

			// The header shows the full firstLetter string of the first city in its group.
			holder.text.setText(getItem(position).firstLetter);

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// The header id is the character code of the first letter, so 'S' gives 83. Every city
			// whose firstLetter starts with the same character falls under one header.
			return citys.get(position).firstLetter.charAt(0);
		}

		class HeaderViewHolder {
			TextView text;
		}

		class ViewHolder {
			TextView text;
		}

	}
}
