/*
 * Response whose detail holds a list of comments, each with a time, a nickname, content and four
 * float ratings.
 */
package com.valledex.sqlite;

import java.util.List;

public class GetCommentList extends BaseResponse {
	public class Detail {
		public List<Comment> dataList;
	}
	public class Comment {
		public String commenttime;
		public String nickName;
		public float stars, taste, service, environment;
		public String content;
	}
	public Detail detail;
}
