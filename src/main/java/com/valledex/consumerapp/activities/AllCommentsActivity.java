/*
 * Shows a paged, pull-to-refresh list of comments for the merchant or dish whose ids arrive as
 * intent extras. The activity supplies the rows itself through its getCount, getItem and getView
 * overrides, all backed by the comments list. onCreate reads the ids, styles the list and asks for
 * the current page. A successful response updates the page count, replaces the rows when it is
 * page 1 and appends them otherwise. A failed response moves the page number back one.
 */
package com.valledex.consumerapp.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.GetCommentList;
import com.rennorio.Const;
import com.rennorio.base.BaseListActivity;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * 所有的评论
 */
public class AllCommentsActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
	private ArrayList<GetCommentList.Comment> comments = new ArrayList<>();
	private String merchantId, dishesId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		merchantId = getIntent().getStringExtra("fsd.merchant_id");
		dishesId = getIntent().getStringExtra("fsd.dishes_id");

		setContentView(R.layout.view_pull_refresh_list);
		setTitle(R.string.all_comments);

		mListView.getRefreshableView().setBackgroundColor(getResources().getColor(R.color.bg));
		mListView.getRefreshableView().setSelector(android.R.color.transparent);
		mListView.getRefreshableView().setDividerHeight(0);
		mListView.getRefreshableView().setDivider(null);
		mListView.setOnItemClickListener(this);

		getCurPageData();
	}

	@Override
	protected void getCurPageData() {
		// A request is only sent when at least one id is present. With both ids null, no request
		// is made and the list stays empty.
		if (merchantId != null || dishesId != null) {
			doPostRequest(PckData.getCommentList(merchantId, dishesId, getPageNo(), pageSize),
					NetEvent.GetCommentList, false);
		}
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public GetCommentList.Comment getItem(int position) {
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
			// The row layout is inflated without a parent, so no parent layout params are applied
			// to it.
			convertView = mLayoutInflater.inflate(R.layout.item_comment, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// setData overwrites all four fields, so a recycled row never keeps text or stars from its
		// previous comment.
		holder.setData(getItem(position));

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onRequestFailer(RequestResult requestResult) throws JSONException {
		super.onRequestFailer(requestResult);
		// Moves the page counter back one step after a failure; for example, a failed page 3 sets
		// the counter to 2.
		setPageNo(getPageNo() - 1);
		mListView.onRefreshComplete();
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult) throws JSONException {
		super.onRequestSuccess(requestResult);
		GetCommentList commentList = Const.fromJson(requestResult.responseString, GetCommentList.class);
		setPages(commentList.pages);
		// Page 1 is a fresh load, so the list scrolls to the top and the old rows are dropped.
		// Later pages are appended to what is already shown.
		if (getPageNo() == 1) {
			mListView.getRefreshableView().smoothScrollToPosition(0);
			comments.clear();
		}
		mListView.onRefreshComplete();
		comments.addAll(commentList.detail.dataList);
		notifyDataSetChanged();
	}

	/**
	 * Holds the four views of one item_comment row, looked up once when the row is inflated and
	 * reused whenever the row is recycled.
	 */
	public class ViewHolder {
		private TextView createTime, name, note;
		private RatingBar stars;

		public ViewHolder(View convertView) {
			createTime = (TextView) convertView.findViewById(R.id.tv_createTime);
			name = (TextView) convertView.findViewById(R.id.tv_name);
			note = (TextView) convertView.findViewById(R.id.tv_note);
			stars = (RatingBar) convertView.findViewById(R.id.rb_stars);
		}

		public void setData(GetCommentList.Comment data) {
			createTime.setText(data.commenttime);
			name.setText(data.nickName);
			note.setText(data.content);
			stars.setRating(data.stars);
		}
	}
}
