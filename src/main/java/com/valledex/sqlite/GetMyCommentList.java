/*
 * Response listing comments that each name a merchant and a dish, with their ids, an image, a time
 * and four float ratings.
 */
package com.valledex.sqlite;

import java.util.List;

public class GetMyCommentList extends BaseResponse {
	public class Detail{
		public List<Comment> dataList;
	}
	public class Comment{
		public String content, commentTime, merchantName, dishesName, merchantId, dishesId, image;
		public float stars, taste, service, environment;
	}
	public Detail detail;
}
