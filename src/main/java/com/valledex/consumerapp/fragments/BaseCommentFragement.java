/*
 * Shows a paged list of the logged-in user's comments, filtered by rateType. BaseListFragment
 * serves as the list's adapter through the getCount, getItem and getView overrides here.
 * getCurPageData posts a request for the current page. On success the page count is stored and
 * page 1 replaces the items while later pages append. On failure the page number is stepped back.
 */
package com.valledex.consumerapp.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.GetMyCommentList;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.base.BaseListFragment;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;

import org.json.JSONException;

public class BaseCommentFragement extends BaseListFragment implements AdapterView.OnItemClickListener {
	/**
	 * Protected, so code that extends this class can set the filter before onViewCreated sends the
	 * first request.
	 */
	protected int rateType;
	private ArrayList<GetMyCommentList.Comment> comments = new ArrayList<GetMyCommentList.Comment>();
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView.setOnItemClickListener(this);
		mListView.setBackgroundColor(0xfff9f9f9);
		// A zero divider and a transparent selector make taps leave no highlight on the rows.
		mListView.getRefreshableView().setDividerHeight(0);
		mListView.getRefreshableView().setSelector(getResources().getDrawable(R.color.trans));
		getCurPageData();
	}
	
	@Override
	protected void getCurPageData() {
		// Without user data no request is sent.
		if (Const.userData != null) {
			doPostRequest(PckData.getMyCommentList(Const.userData.detail.userId, rateType, getPageNo(), pageSize), NetEvent.GetMyCommentList, false);
		}
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public GetMyCommentList.Comment getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_comment, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setData(getItem(position));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	@Override
	public void onRequestFailer(RequestResult requestResult) throws JSONException {
		super.onRequestFailer(requestResult);
		// Undoes the page step for this request; for example, a failed page 3 leaves the page
		// number at 2.
		setPageNo(getPageNo() - 1);
		mListView.onRefreshComplete();
	}
	
	@Override
	public void onRequestSuccess(RequestResult requestResult)
			throws JSONException {
		super.onRequestSuccess(requestResult);
		GetMyCommentList list = Const.fromJson(requestResult.responseString, GetMyCommentList.class);
		setPages(list.pages);
		// Page 1 means a fresh load, so the list scrolls to the top and the old items are dropped
		// before the new ones are appended.
		if (getPageNo() == 1) {
			mListView.getRefreshableView().smoothScrollToPosition(0);
			comments.clear();
		}
		comments.addAll(list.detail.dataList);
		notifyDataSetChanged();
		mListView.onRefreshComplete();
	}

	public class ViewHolder {
		private TextView createTime, name, note;
		private RatingBar stars;

		public ViewHolder(View convertView) {
			createTime = (TextView) convertView.findViewById(R.id.tv_createTime);
			name = (TextView) convertView.findViewById(R.id.tv_name);
			note = (TextView) convertView.findViewById(R.id.tv_note);
			stars = (RatingBar) convertView.findViewById(R.id.rb_stars);
		}

		public void setData(GetMyCommentList.Comment data) {
			createTime.setText(data.commentTime);
			// Shows the merchant name when it is non-empty, otherwise the dish name.
			name.setText(Utils.isStringEmpty(data.merchantName) ? data.dishesName : data.merchantName);
			note.setText(data.content);
			stars.setRating(data.stars);
		}

	}

}
