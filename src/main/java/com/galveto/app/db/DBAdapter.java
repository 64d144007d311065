/*
 * Creates the accounts table in galveto.db at schema version 1. open forces the file to be created
 * or opened for writing, and close releases it. DBProvider builds its own DatabaseHelper rather
 * than going through the adapter.
 */
package com.galveto.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the SQLite schema of the app's database and opens it.
 */
public class DBAdapter {
	private final DatabaseHelper databaseHelper;

	public DBAdapter(Context context) {
		databaseHelper = new DatabaseHelper(context);
	}

	public DBAdapter open() {
		databaseHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		databaseHelper.close();
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {
		public static final String ACCOUNTS_TABLE = "accounts";

		public DatabaseHelper(Context context) {
			super(context, "galveto.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column names match those SipProfile reads and writes, and
			// DBProvider.ACCOUNT_FULL_PROJECTION lists them too; an AUTOINCREMENT id gives each
			// insert without an id a new one.
			db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER, wizard TEXT,"
					+ " display_name TEXT, acc_id TEXT, reg_uri TEXT, realm TEXT, scheme TEXT, username TEXT, data TEXT,"
					+ " datatype INTEGER, proxy TEXT, reg_timeout INTEGER, rtp_port INTEGER, ka_interval INTEGER, transport INTEGER)");
		}

		/**
		 * Does nothing, so raising the version number above would leave an existing table exactly
		 * as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
