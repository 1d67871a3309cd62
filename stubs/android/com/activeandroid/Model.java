// Stand-in for the ActiveAndroid ORM's Model: saves, deletes and loads annotated fields as
// rows of an SQLite table created on first use, not the real library.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Model {
	/** Row id; transient so JSON parsing never touches it. */
	private transient Long mId;

	public Model() {
	}

	public final Long getId() {
		return mId;
	}

	/** Inserts when new, else updates the row with this id; returns the id. */
	public final Long save() {
		String table = prepareTable(getClass());
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		ContentValues values = new ContentValues();
		try {
			for (Field f : columnFields(getClass()))
				putValue(values, f.getAnnotation(Column.class).name(), f.getType(), f.get(this));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		if (mId == null)
			mId = db.insertOrThrow(table, null, values);
		else
			db.update(table, values, "Id = ?", new String[] { String.valueOf(mId) });
		return mId;
	}

	public final void delete() {
		String table = prepareTable(getClass());
		ActiveAndroid.getDatabase().delete(table, "Id = ?", new String[] { String.valueOf(mId) });
	}

	/** Rows of type's table whose column foreignKey holds this model's id. */
	protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
		return query(type, foreignKey + " = ?", new Object[] { mId }, null, null);
	}

	/**
	 * Used by the query classes: rows of type's table matching where (args bound as strings,
	 * null as NULL), in orderBy order, at most limit rows (null clauses are left out).
	 */
	public static <T extends Model> List<T> query(Class<T> type, String where, final Object[] args,
			String orderBy, String limit) {
		StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(prepareTable(type)).append('"');
		if (where != null)
			sql.append(" WHERE ").append(where);
		if (orderBy != null)
			sql.append(" ORDER BY ").append(orderBy);
		if (limit != null)
			sql.append(" LIMIT ").append(limit);
		SQLiteDatabase.CursorFactory binder = new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
					SQLiteQuery query) {
				for (int i = 0; i < args.length; i++) {
					if (args[i] == null)
						query.bindNull(i + 1);
					else
						query.bindString(i + 1, String.valueOf(args[i]));
				}
				return new SQLiteCursor(driver, editTable, query);
			}
		};
		List<T> rows = new ArrayList<T>();
		Cursor c = ActiveAndroid.getDatabase().rawQueryWithFactory(binder, sql.toString(), null, null);
		try {
			while (c.moveToNext())
				rows.add(load(type, c));
		} finally {
			c.close();
		}
		return rows;
	}

	/**
	 * Builds a new instance for every row, while ActiveAndroid hands back its cached instance for
	 * an id it has already loaded.
	 */
	private static <T extends Model> T load(Class<T> type, Cursor c) {
		try {
			Constructor<T> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			T model = ctor.newInstance();
			((Model) model).mId = c.getLong(c.getColumnIndexOrThrow("Id"));
			for (Field f : columnFields(type)) {
				int i = c.getColumnIndexOrThrow(f.getAnnotation(Column.class).name());
				Class<?> t = f.getType();
				if (c.isNull(i)) {
					if (!t.isPrimitive())
						f.set(model, null);
				} else if (t == String.class) {
					f.set(model, c.getString(i));
				} else if (t == int.class || t == Integer.class) {
					f.set(model, c.getInt(i));
				} else if (t == long.class || t == Long.class) {
					f.set(model, c.getLong(i));
				} else if (t == boolean.class || t == Boolean.class) {
					f.set(model, c.getInt(i) != 0);
				} else if (t == float.class) {
					f.set(model, c.getFloat(i));
				} else if (t == double.class) {
					f.set(model, c.getDouble(i));
				} else if (t == Date.class) {
					f.set(model, new Date(c.getLong(i)));
				} else if (Model.class.isAssignableFrom(t)) {
					@SuppressWarnings("unchecked")
					Class<? extends Model> ref = (Class<? extends Model>) t;
					f.set(model, new Select().from(ref).where("Id = ?", c.getLong(i)).executeSingle());
				}
			}
			return model;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Field types not matched here are left out of the row, and load leaves them unset;
	 * ActiveAndroid also handles further types through its type serializers.
	 */
	private static void putValue(ContentValues values, String name, Class<?> t, Object v) {
		if (v == null)
			values.putNull(name);
		else if (t == String.class)
			values.put(name, (String) v);
		else if (t == int.class || t == Integer.class)
			values.put(name, (Integer) v);
		else if (t == long.class || t == Long.class)
			values.put(name, (Long) v);
		else if (t == boolean.class || t == Boolean.class)
			values.put(name, ((Boolean) v) ? 1 : 0);
		else if (t == float.class)
			values.put(name, (Float) v);
		else if (t == double.class)
			values.put(name, (Double) v);
		else if (t == Date.class)
			values.put(name, ((Date) v).getTime());
		else if (v instanceof Model)
			values.put(name, ((Model) v).mId);
	}

	/** Creates type's table if this database has not seen it yet; returns the table name. */
	private static String prepareTable(Class<? extends Model> type) {
		String table = type.getAnnotation(Table.class).name();
		synchronized (ActiveAndroid.sCreatedTables) {
			// Tables are created lazily on first use here, whereas ActiveAndroid creates every
			// model's table when the database is first created.
			if (!ActiveAndroid.sCreatedTables.contains(table)) {
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table)
						.append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
				for (Field f : columnFields(type))
					sql.append(", \"").append(f.getAnnotation(Column.class).name()).append("\" ")
							.append(sqlType(f.getType()));
				sql.append(')');
				ActiveAndroid.getDatabase().execSQL(sql.toString());
				ActiveAndroid.sCreatedTables.add(table);
			}
		}
		return table;
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class)
			return "TEXT";
		if (t == float.class || t == double.class)
			return "REAL";
		return "INTEGER";
	}

	/** @Column fields of type and its superclasses up to Model. */
	private static List<Field> columnFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> k = type; k != null && k != Model.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (f.isAnnotationPresent(Column.class)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}
}
