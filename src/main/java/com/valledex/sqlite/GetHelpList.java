/*
 * Stores help entries in ActiveAndroid tables as one Detail row with an md5 column and Help rows
 * that point back to it through their detail column, which dataList() queries. The dataList field
 * holds items filled in memory, and getDetail returns the first stored Detail row.
 */
package com.valledex.sqlite;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

public class GetHelpList extends BaseResponse {
	public Detail detail;
	
	@Table(name="helps")
	public static class Detail extends Model{
		@Column(name="md5")
		public String md5;
		public List<Help> dataList;
		public List<Help> dataList(){
			return getMany(Help.class, "detail");
		}
	}
	@Table(name="help_item")
	public static class Help extends Model{
		@Column(name="detail")
		public Detail detail;
		@Column(name="help_id")
		public String helpId;
		@Column(name="title")
		public String title;
		@Column(name="content")
		public String content;
	}
	
	public static final Detail getDetail(){
		return new Select().from(Detail.class).executeSingle();
	}
}
