/*
 * Response grouping dishes under category names, each category holding a GetDishesList.Dishes
 * list.
 */
package com.valledex.sqlite;

import java.util.List;

public class GetMerchantDishesCategory extends BaseResponse {
	public class Detail {
		public List<DishesCategory>dataList;
	}
	
	public class DishesCategory{
		public String category;
		public List<GetDishesList.Dishes> dataList;
	}
	
	public Detail detail;
}
