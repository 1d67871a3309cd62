/*
 * Shared response fields; result stays Integer.MIN_VALUE until something assigns it.
 */
package com.valledex.sqlite;

public class BaseResponse {
	public int result= Integer.MIN_VALUE;
	public String cmd;
	public String note;
	public int pageNo, pages, records;
}
