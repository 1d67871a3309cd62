/*
 * Turns the subclass into the adapter of a pull-to-refresh list and keeps its page counter. The
 * subclass fetches page getPageNo() in getCurPageData, reports the page count with setPages, and
 * calls notifyDataSetChanged when rows change. This class moves the page number on each pull. The
 * layout passed to setContentView must hold a PullToRefreshListView with id pull_refresh_list.
 */
package com.rennorio.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rennorio.net.RequestResult;
import com.valledex.consumerapp.R;

import org.json.JSONException;

/**
 * A screen showing one paged pull-to-refresh list, whose rows the subclass supplies as its adapter.
 * Pulling down reloads the first page; pulling up asks for the next one until the last.
 */
public abstract class BaseListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {
	protected PullToRefreshListView mListView;
	protected int pageSize = 10;
	/**
	 * pages stays 0 until setPages is called, so a pull up before any answer only ends the
	 * spinner.
	 */
	private int pageNo = 1, pages;
	/**
	 * Forwards each call to the subclass's methods, so the rows live in the subclass.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {
		public int getCount() {
			return BaseListActivity.this.getCount();
		}

		public Object getItem(int position) {
			return BaseListActivity.this.getItem(position);
		}

		public long getItemId(int position) {
			return BaseListActivity.this.getItemId(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return BaseListActivity.this.getView(position, convertView, parent);
		}
	};

	public abstract int getCount();

	public abstract Object getItem(int position);

	public abstract long getItemId(int position);

	public abstract View getView(int position, View convertView, ViewGroup parent);

	/** Requests page getPageNo() */
	protected abstract void getCurPageData();

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH lets the list be pulled from the top and from the bottom.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(this);
		mListView.setAdapter(mAdapter);
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		pageNo = 1;
		getCurPageData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// With pageNo 2 and pages 3 this asks for page 3. With pageNo 3 it only closes the pull-up
		// indicator, since there is no later page.
		if (pageNo < pages) {
			pageNo++;
			getCurPageData();
		} else {
			mListView.onRefreshComplete();
		}
	}

	/** A reload from page 0 answers with the first page, which replaces the rows */
	@Override
	public void onRequestSuccess(RequestResult result) throws JSONException {
		super.onRequestSuccess(result);
		// Keeps the page number at least 1 after any answer, so a page set below 1 through
		// setPageNo counts as 1.
		pageNo = Math.max(pageNo, 1);
	}
}
