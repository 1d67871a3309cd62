/*
 * Models the message-list answer: detail.dataList holds the messages, and each Message can travel
 * in an Intent as a Parcelable to open its detail screen.
 */
package com.valledex.sqlite;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GetMessageList extends BaseResponse {
	public static class Detail {
		public List<Message> dataList;
	}

	public static class Message implements Parcelable {
		public String title, time, content;

		public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

			@Override
			public Message[] newArray(int size) {
				return new Message[size];
			}

			@Override
			public Message createFromParcel(Parcel source) {
				Message message = new Message();
				// Reads title, time and content in the same order writeToParcel writes them.
				// Changing one order without the other mixes up the fields.
				message.title = source.readString();
				message.time = source.readString();
				message.content = source.readString();
				return message;
			}
		};

		@Override
		public int describeContents() {
			// 0 because a message holds no file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(title);
			dest.writeString(time);
			dest.writeString(content);
		}
	}

	public Detail detail;
}
