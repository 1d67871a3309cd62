/*
 * Lists help questions whose answers expand and collapse on tap, backed by a locally stored copy.
 * The constructor loads the stored detail, and the request carries its md5. When the reply holds a
 * list, the old stored items and detail are deleted and the new detail and its items are saved.
 * The current detail's items are then appended to the adapter list. Expanded state is kept per
 * position and reapplied by the view holder on each bind.
 */
package com.valledex.consumerapp.frame;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.valledex.consumerapp.FrameActivity;
import com.valledex.consumerapp.R;
import com.valledex.sqlite.GetHelpList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rennorio.Const;
import com.rennorio.base.BaseListFragment;
import com.rennorio.base.NavigationBar;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;

import org.json.JSONException;

public class HelpsFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener, NavigationBar.NavigationListener {

	private ArrayList<GetHelpList.Help> helps = new ArrayList<GetHelpList.Help>();
	private GetHelpList.Detail helpdetail;
	/** Expanded rows by position, so a reused row view shows its own item's state */
	private SparseBooleanArray expanded = new SparseBooleanArray();

	public HelpsFragment() {
		// Reads the stored detail when the fragment is built; when nothing is stored it is null
		// and the request sends a null md5.
		helpdetail = GetHelpList.getDetail();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		showNavigationBar(true);
		navigationBar.setRightBtnText("");
		navigationBar.getRightBtn().setBackgroundResource(
				R.drawable.nav_button_menu);
		navigationBar.setListener(this);
		navigationBar.setTitle(R.string.mi_help);
		mListView.setBackgroundColor(0xFFF9F9F9);
		// Pull-to-refresh is off, so the list is loaded only by the call at the end of this
		// method.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView.setOnItemClickListener(this);

		getCurPageData();
	}

	@Override
	protected void getCurPageData() {
		String pData = PckData
				.getHelpList(helpdetail == null ? null : helpdetail.md5);
		this.doPostRequest(pData, NetEvent.GetHelpList);
	}

	@Override
	public void onRequestSuccess(RequestResult result) throws JSONException {
		super.onRequestSuccess(result);

		GetHelpList json = Const.fromJson(result.responseString,
				GetHelpList.class);
		// Only a reply that carries a list replaces the stored data; otherwise the detail already
		// held is shown.
		if (json.detail.dataList != null) {
			if (helpdetail != null) {
				// The old items are removed first, then their detail, before anything new is
				// stored.
				for (GetHelpList.Help h : helpdetail.dataList()) {
					h.delete();
				}
				helpdetail.delete();
			}
			helpdetail = json.detail;
			// The detail is saved before its items so each item's link points at a stored detail
			// row.
			helpdetail.save();
			// The item saves share one transaction: they are committed together, and if a save
			// throws, the finally block ends the transaction without marking it successful.
			ActiveAndroid.beginTransaction();
			try {
				for (GetHelpList.Help h : helpdetail.dataList) {
					h.detail = helpdetail;
					h.save();
				}
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
		// Appends to whatever helps already holds rather than replacing it.
		helps.addAll(helpdetail.dataList());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return helps.size();
	}

	@Override
	public GetHelpList.Help getItem(int position) {
		return helps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, and onItemClick uses it as the key in the expanded array.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		GetHelpList.Help data = getItem(position);
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_helps, null);
			holder = new ViewHolder(convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.setData(position, data);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggles the expanded state of the row's item (id is its position), and the title's
		// selected state follows it.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.isSelected = !holder.isSelected;
		expanded.put((int) id, holder.isSelected);
		holder.answer.setVisibility(holder.isSelected ? View.VISIBLE
				: View.GONE);
		holder.title.setSelected(holder.isSelected);
	}

	@Override
	public void onBackAction(NavigationBar nav) {
		((FrameActivity) getActivity()).changeContent(MainFragment.class);
	}

	@Override
	public void onLeftBtnAction(NavigationBar nav) {
	}

	@Override
	public void onRightBtnAction(NavigationBar nav) {
		((FrameActivity) getActivity()).getMenu().toggle();
	}

	/**
	 * Holds one row's title and answer views and its current expanded flag; it is stored as the
	 * row view's tag.
	 */
	public class ViewHolder {
		private TextView title;
		private TextView answer;
		private boolean isSelected;

		public ViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.tv_title);
			answer = (TextView) view.findViewById(R.id.tv_answer);
			// The answer starts hidden; setData then applies the stored state.
			answer.setVisibility(View.GONE);
		}

		public void setData(int index, GetHelpList.Help data) {
			// Titles are numbered by the zero-based position, so the first row reads "0.Title",
			// and a null title gives just "0.".
			this.title.setText(new StringBuilder().append(index).append(".")
					.append(data.title == null ? "" : data.title).toString());
			this.answer.setText(data.content);
			// State and visibility are reapplied on every bind because the row view may be reused.
			isSelected = expanded.get(index);
			this.title.setSelected(isSelected);
			this.answer.setVisibility(isSelected ? View.VISIBLE : View.GONE);
		}
	}
}
