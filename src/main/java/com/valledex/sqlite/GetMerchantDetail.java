/*
 * Response describing one merchant: contact details, opening hours, coordinates, float ratings,
 * average spend, latest comment and an isFavorite flag.
 */
package com.valledex.sqlite;

public class GetMerchantDetail extends BaseResponse {
	public class Detail{
		public String merchantName, hours, telephone, address;
		public String image;
		public double latitude,longitude;
		public float stars, taste, environment, service, averageSpend;
		public Comment lastComment;
		public int isFavorite;
	}
	
	public class Comment{
		public float stars;
		public String content, time, nickName;
	}
	public Detail detail;
}
