/*
 * Response whose detail carries a single user id string.
 */
package com.valledex.sqlite;

public class Register extends BaseResponse {
	public static class RegisterDetail{
		public String userId;
	}
	public RegisterDetail detail;
}
