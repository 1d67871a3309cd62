// Stand-in for the ActiveAndroid ORM's Select query builder: starts a query on a model's
// table, not the real library.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
	public From from(Class<? extends Model> type) {
		return new From(type);
	}
}
