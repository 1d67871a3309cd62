/*
 * Holds a dish list and, unlike the other responses, does not extend BaseResponse.
 */
package com.valledex.sqlite;

import java.util.List;

public class SmartMenu {
	public class Detail{
		public List<GetDishesList.Dishes> dataList;
	}
	public Detail detail;
}
