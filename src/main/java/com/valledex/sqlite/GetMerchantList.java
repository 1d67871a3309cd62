/*
 * Response listing merchants with their ratings, average spend, hours and distance. Merchant
 * implements Parcelable, so a single entry can be written to an Android Parcel and rebuilt from
 * it.
 */
package com.valledex.sqlite;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GetMerchantList extends BaseResponse {

	public static class GetMerchantListDetail {
		public List<Merchant> dataList;
	}

	public GetMerchantListDetail detail;

	public static class Merchant implements Parcelable {
		public String merchantId, merchantName, image, hours;
		public float stars, taste, service, environment, averageSpend;
		public int distance;

		public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {

			@Override
			public Merchant[] newArray(int size) {
				return new Merchant[size];
			}

			@Override
			public Merchant createFromParcel(Parcel source) {
				// Reads in the same order writeToParcel writes: three strings, five floats, then
				// hours as a string and then distance. Hours is out of declaration order, so both
				// methods must change together.
				Merchant merchant = new Merchant();
				merchant.merchantId = source.readString();
				merchant.merchantName = source.readString();
				merchant.image = source.readString();
				merchant.stars = source.readFloat();
				merchant.taste = source.readFloat();
				merchant.service = source.readFloat();
				merchant.environment = source.readFloat();
				merchant.averageSpend = source.readFloat();
				merchant.hours = source.readString();
				merchant.distance = source.readInt();
				return merchant;
			}
		};

		@Override
		public int describeContents() {
			// Zero, because none of the written fields is a file descriptor.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(merchantId);
			dest.writeString(merchantName);
			dest.writeString(image);
			dest.writeFloat(stars);
			dest.writeFloat(taste);
			dest.writeFloat(service);
			dest.writeFloat(environment);
			dest.writeFloat(averageSpend);
			dest.writeString(hours);
			dest.writeInt(distance);
		}
	}
}
