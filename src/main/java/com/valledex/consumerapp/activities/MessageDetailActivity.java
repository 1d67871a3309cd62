/*
 * Displays one message's title, time and content, taken from the Parcelable extra put in the
 * intent when a row of the message list is tapped.
 */
package com.valledex.consumerapp.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.GetMessageList;
import com.rennorio.base.BaseActivity;

/**
 * Shows the message passed as "fsd.message".
 */
public class MessageDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_message_detail);
		setTitle("消息详情");
		// The extra is rebuilt by GetMessageList.Message.CREATOR. If it is missing, message is
		// null and the next line throws.
		GetMessageList.Message message = getIntent().getParcelableExtra("fsd.message");
		((TextView) findViewById(R.id.tv_title)).setText(message.title);
		((TextView) findViewById(R.id.tv_time)).setText(message.time);
		((TextView) findViewById(R.id.tv_content)).setText(message.content);
	}
}
