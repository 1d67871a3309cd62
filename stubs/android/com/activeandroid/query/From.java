// Stand-in for the ActiveAndroid ORM's From clause: a WHERE / ORDER BY query on one model's
// table that loads the first row, not the real library.
package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.List;

public class From {
	private final Class<? extends Model> mType;
	private String mWhere;
	private Object[] mArgs = new Object[0];
	private String mOrderBy;

	From(Class<? extends Model> type) {
		mType = type;
	}

	/** clause may hold "?" placeholders, filled from args bound as strings. */
	public From where(String clause, Object... args) {
		mWhere = clause;
		mArgs = args == null ? new Object[0] : args;
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	/** First matching row, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Model> T executeSingle() {
		List<? extends Model> rows = Model.query(mType, mWhere, mArgs, mOrderBy, "1");
		return rows.isEmpty() ? null : (T) rows.get(0);
	}
}
