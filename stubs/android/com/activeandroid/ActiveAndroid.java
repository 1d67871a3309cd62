// Stand-in for the ActiveAndroid ORM's entry point: opens one SQLite database and wraps its
// transactions, not the real library.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
	private static SQLiteOpenHelper sHelper;
	/** Tables already created in the open database. */
	static final Set<String> sCreatedTables = new HashSet<String>();

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		if (sHelper != null)
			sHelper.close();
		// Fixed name and version, unlike ActiveAndroid, which reads AA_DB_NAME and AA_DB_VERSION
		// from the manifest.
		sHelper = new SQLiteOpenHelper(context, "Application.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		sHelper.getWritableDatabase();
		sCreatedTables.clear();
	}

	public static SQLiteDatabase getDatabase() {
		return sHelper.getWritableDatabase();
	}

	public static void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		getDatabase().endTransaction();
	}
}
