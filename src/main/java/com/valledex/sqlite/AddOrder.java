/*
 * Response whose detail holds a single order id string.
 */
package com.valledex.sqlite;

public class AddOrder extends BaseResponse {
	public class Detail {
		public String orderId;
	}
	public Detail detail;
}
