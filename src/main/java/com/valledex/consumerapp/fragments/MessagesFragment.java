/*
 * Shows the signed-in user's messages as a paged list, with an edit mode that reveals a delete
 * button on each row. Loading needs a signed-in user; otherwise a dialog offers the login screen,
 * and a login-success broadcast triggers a fresh load. A first-page reply also zeroes the stored
 * unread count and broadcasts it. Rows open the message detail screen, and the right navigation
 * button toggles editing.
 */
package com.valledex.consumerapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.consumerapp.activities.LoginActivity;
import com.valledex.consumerapp.activities.MessageDetailActivity;
import com.valledex.sqlite.GetMessageList;
import com.valledex.sqlite.GetMessageList.Message;
import com.rennorio.Const;
import com.rennorio.base.BaseListFragment;
import com.rennorio.base.NavigationBar;
import com.rennorio.base.NavigationBar.NavigationListener;
import com.rennorio.net.NetEvent;
import com.rennorio.net.PckData;
import com.rennorio.net.RequestResult;

import java.util.ArrayList;

import org.json.JSONException;

public class MessagesFragment extends BaseListFragment implements
		NavigationListener, android.widget.AdapterView.OnItemClickListener {
	private ArrayList<Message> messages = new ArrayList<Message>();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Sets the title and a settings-style right button, then styles the list with the app
		// background, no divider and no pressed highlight.
		showNavigationBar(true);
		navigationBar.setLeftBtnText(null);
		navigationBar.setTitle(R.string.m_message);
		navigationBar.setRightBtnText("");
		navigationBar.getRightBtn().setBackgroundResource(R.drawable.btn_msg_setting);
		navigationBar.setListener(this);
		mListView.getRefreshableView().setBackgroundColor(
				getResources().getColor(R.color.bg));
		mListView.getRefreshableView().setSelector(android.R.color.transparent);
		mListView.getRefreshableView().setDividerHeight(0);
		mListView.getRefreshableView().setDivider(null);
		mListView.setOnItemClickListener(this);
		// Loads the first page, or shows the login prompt when no user is signed in.
		getCurPageData();
		// Registered per view and removed in onDestroyView before the base teardown.
		getActivity().registerReceiver(loginReceiver,
				new IntentFilter("fsd.action.login_success"));
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(loginReceiver);
		super.onDestroyView();
	}

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After a login, restarts paging from 0 and requests again.
			setPageNo(0);
			getCurPageData();
		}
	};

	@Override
	protected void getCurPageData() {
		// With no user, only the prompt is shown and no request is made. Choosing 登录 opens
		// LoginActivity, cancelling leaves the list as it is, and a later login-success broadcast
		// reloads it.
		if (Const.userData == null) {
			showAlert("未登录", "您还没有登录，现在登录？", "登录", "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE)
								startActivityQuickly(LoginActivity.class);
						}
					});
		} else
			doPostRequest(PckData.getMessageList(Const.userData.detail.userId,
					getPageNo(), pageSize), NetEvent.GetMessageList,
					getPageNo() <= 1);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Message getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Edit-mode flag toggled by the right navigation button. getView reads it on every bind, so
	 * all rows show or hide delete together after notifyDataSetChanged.
	 */
	private boolean editing;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater
					.inflate(R.layout.item_message, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setData(getItem(position));
		// Set on every bind because a recycled row keeps its last visibility.
		holder.btnDelete.setVisibility(editing ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public class ViewHolder {
		private ImageView indicator;
		private TextView title;
		private TextView time;
		private TextView des;
		Button btnDelete;

		public ViewHolder(View convertView) {
			indicator = (ImageView) convertView.findViewById(R.id.iv_indicator);
			title = (TextView) convertView.findViewById(R.id.tv_title);
			time = (TextView) convertView.findViewById(R.id.tv_time);
			des = (TextView) convertView.findViewById(R.id.tv_des);
			btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
			// Removes the message stored in the button's tag from the in-memory list and redraws;
			// no request is made in this handler.
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object data = v.getTag();
					messages.remove(data);
					notifyDataSetChanged();
				}
			});
		}

		public void setData(Message data) {
			// Resource 0 clears the indicator image.
			indicator.setImageResource(0);
			title.setText(data.title);
			time.setText(data.time);
			des.setText(data.content);
			btnDelete.setTag(data);
		}
	}

	@Override
	public void onBackAction(NavigationBar bar) {
	}

	@Override
	public void onLeftBtnAction(NavigationBar bar) {
	}

	@Override
	public void onRightBtnAction(NavigationBar bar) {
		// The icon shows the OK mark while editing and the settings mark otherwise; the redraw
		// then applies the new delete visibility.
		editing = !editing;
		navigationBar
				.getRightBtn()
				.setBackgroundResource(
						editing ? R.drawable.btn_nav_ok
								: R.drawable.btn_msg_setting);
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(getActivity(), MessageDetailActivity.class);
		// The position is shifted by one: list position 1 opens messages[0].
		i.putExtra("fsd.message", getItem(position - 1));
		startActivity(i);
	}

	@Override
	public void onRequestFailer(RequestResult requestResult)
			throws JSONException {
		super.onRequestFailer(requestResult);
		// Steps the counter back by one; for example, a failed page 2 leaves it at 1.
		setPageNo(getPageNo() - 1);
		mListView.onRefreshComplete();
	}

	@Override
	public void onRequestSuccess(RequestResult requestResult)
			throws JSONException {
		super.onRequestSuccess(requestResult);
		GetMessageList list = Const.fromJson(requestResult.responseString,
				GetMessageList.class);
		setPages(list.pages);
		if (getPageNo() == 1) {
			mListView.getRefreshableView().smoothScrollToPosition(0);
			messages.clear();
			// Loading page 1 counts as viewing the messages, so the stored unread count becomes 0,
			// is saved and is broadcast. This is skipped when no local user record exists.
			if (Const.user != null) {
				Const.user.unReadMsgNum = 0;
				Const.user.save();
				// 查看消息后，未读消息数清零并广播
				Intent i = new Intent("fsd.action.push_message_num_change");
				i.putExtra("fsd.push_msg_num", Const.user.unReadMsgNum);
				getActivity().sendBroadcast(i);
			}
		}
		messages.addAll(list.detail.dataList);
		notifyDataSetChanged();
		mListView.onRefreshComplete();
	}
}
