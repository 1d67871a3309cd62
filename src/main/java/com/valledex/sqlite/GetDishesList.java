/*
 * Response that lists dishes. Each Dishes can be written to an Android Parcel and rebuilt from it
 * to pass between components, and price() builds its display price text.
 */
package com.valledex.sqlite;

import android.os.Parcel;
import android.os.Parcelable;

import com.rennorio.Utils;

import java.util.List;

public class GetDishesList extends BaseResponse {
	public static class Detail {
		public List<Dishes> dataList;
	}
	
	public static class Dishes implements Parcelable {
		public String dishesId, dishesName, image, material, company;
		public float stars, price;
		public int sales, number, distance;
		
		public static final Parcelable.Creator<Dishes> CREATOR = new Parcelable.Creator<Dishes>() {
			
			@Override
			public Dishes[] newArray(int size) {
				return new Dishes[size];
			}
			
			@Override
			public Dishes createFromParcel(Parcel source) {
				// Reads fields in the exact order writeToParcel writes them, and there distance
				// comes before number. Keep both methods in step when you add fields.
				Dishes dishes = new Dishes();
				dishes.dishesId = source.readString();
				dishes.dishesName = source.readString();
				dishes.image = source.readString();
				dishes.material = source.readString();
				dishes.company = source.readString();
				dishes.stars = source.readFloat();
				dishes.price = source.readFloat();
				dishes.sales = source.readInt();
				dishes.distance = source.readInt();
				dishes.number = source.readInt();
				return dishes;
			}
		};
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		public String price() {
			// Rounds to one decimal, drops a trailing ".0" and appends "/company" when company is
			// not empty. For example, 12.0 with "kg" gives "12/kg", and 12.5 with no company gives
			// "12.5".
			String price = String.format("%.1f", this.price);
			if (price.endsWith(".0"))price = price.substring(0, price.length() - 2);
			if(!Utils.isStringEmpty(company)) price += "/"+company;
			return price;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(dishesId);
			dest.writeString(dishesName);
			dest.writeString(image);
			dest.writeString(material);
			dest.writeString(company);
			dest.writeFloat(stars);
			dest.writeFloat(price);
			dest.writeInt(sales);
			dest.writeInt(distance);
			dest.writeInt(number);
		}
	}
	
	public Detail detail;
}
