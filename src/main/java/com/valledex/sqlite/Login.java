/*
 * Response whose detail carries a nickname and a user id.
 */
package com.valledex.sqlite;

public class Login extends BaseResponse {
	public static class LoginDetail{
		public String nickName, userId;
	}
	public LoginDetail detail;
}
