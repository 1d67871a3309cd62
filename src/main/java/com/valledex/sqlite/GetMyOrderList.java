/*
 * Response listing orders, each with merchant contact and location details, party size, a status
 * code and the ordered dishes. Order derives display text, total cost and dish count from
 * dishesList. It is also Parcelable and nests its dishes through the parcel code of
 * GetDishesList.Dishes.
 */
package com.valledex.sqlite;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GetMyOrderList extends BaseResponse {
	public class Detail {
		public List<Order> dataList;
	}
	public static class Order implements Parcelable{
		public String orderId, orderTime, merchantId, merchantName, telephone, address, description;
		public int peopleNum, orderstatus;
		public double latitude, longitude;
		public List<GetDishesList.Dishes> dishesList;
		
		public String getDishesString(){
			if(dishesList != null){
				// Joins dish names with "、" and trims the final separator, so ["Rice","Soup"]
				// gives "Rice、Soup". An empty list gives "", and so does a null one.
				StringBuffer sb = new StringBuffer();
				for(GetDishesList.Dishes dishes : dishesList){
					sb.append(dishes.dishesName+"、");
				}
				String str = sb.toString();
				if(str.length()>0)str = str.substring(0, str.length() - 1);
				return str;
			}
			return "";
		}
		
		public float totalCost(){
			// Sums number times price for each dish, so two at 12.5 plus one at 8 gives 33.0.
			float cost = 0;
			for(GetDishesList.Dishes dishes : dishesList){
				cost += dishes.number * dishes.price;
			}
			return cost;
		}
		
		public int dishesNum(){
			// Counts items by each dish's number, not by distinct dishes.
			int num = 0;
			for(GetDishesList.Dishes dishes : dishesList){
				num += dishes.number;
			}
			return num;
		}
		
		public String status(){
			// Codes 1 to 6 map to fixed labels, and any other value, including the unset 0, gives
			// the unknown label.
			switch(orderstatus){
			case 1:
				return "未下单";
			case 2:
				return "已下单";
			case 3:
				return "已确认,待结账";
			case 4:
				return "已拒绝";
			case 5:
				return "待点评";
			case 6:
				return "已完成";
			default:
				return "未知";
			}
		}
		
		public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
			
			@Override
			public Order createFromParcel(Parcel s) {
				Order orderItem = new Order();
				orderItem.orderId = s.readString();
				orderItem.orderTime = s.readString();
				orderItem.orderstatus = s.readInt();
				orderItem.merchantId = s.readString();
				orderItem.merchantName = s.readString();
				orderItem.telephone = s.readString();
				orderItem.address = s.readString();
				orderItem.latitude = s.readDouble();
				orderItem.longitude = s.readDouble();
				orderItem.peopleNum = s.readInt();
				orderItem.description = s.readString();
				// readTypedList fills an existing list, so the list is created first. The dishes
				// are read last because writeToParcel writes them last.
				orderItem.dishesList = new ArrayList<GetDishesList.Dishes>();
				s.readTypedList(orderItem.dishesList, GetDishesList.Dishes.CREATOR);
				return orderItem;
			}
			
			@Override
			public Order[] newArray(int size) {
				return new Order[size];
			}
		};
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(orderId);
			dest.writeString(orderTime);
			dest.writeInt(orderstatus);
			dest.writeString(merchantId);
			dest.writeString(merchantName);
			dest.writeString(telephone);
			dest.writeString(address);
			dest.writeDouble(latitude);
			dest.writeDouble(longitude);
			dest.writeInt(peopleNum);
			dest.writeString(description);
			dest.writeTypedList(dishesList);
		}
	}
	public Detail detail;
}
