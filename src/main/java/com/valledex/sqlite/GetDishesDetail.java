/*
 * Response whose detail describes one dish with its merchant, coordinates, favourite flag and
 * latest comment, reusing GetMerchantDetail.Comment.
 */
package com.valledex.sqlite;

public class GetDishesDetail extends BaseResponse {
	public static class Detail {
		public String dishesName, material, image, merchantName, address, telephone, merchantId;
		public float stars, price;
		public int sales, isFavorite;
		public GetMerchantDetail.Comment lastComment;
		public double latitude,longitude;
	}
	
	public Detail detail;
}
