/*
 * ActiveAndroid row for a user, holding a name, a password md5, a last login date and an unread
 * message count.
 */
package com.valledex.sqlite;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "User")
public class User extends Model {
	@Column(name = "user_name")
	public String userName;
	/** md5 */
	@Column(name = "password_m")
	public String passwordMd5;
	
	@Column(name = "last_login_date")
	public Date lastLoginDate;
	
	@Column(name="unread_msg_num")
	public int unReadMsgNum;
}
