/*
 * Serves the accounts table from SQLite and keeps each account's registration status in a map in
 * memory, both under the authority defined in SipProfile. URI_MATCHER sorts requests into four
 * kinds: the whole table, one row, all statuses or one status. Single-row requests put the id from
 * the path in as the first selection argument, through byId and withId. Writes notify ACCOUNT_URI
 * or ACCOUNT_STATUS_URI so that observers such as the dialer refresh. Statuses last only as long
 * as the process.
 */
package com.galveto.app.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.galveto.app.api.SipProfile;

import java.util.Map;
import java.util.TreeMap;

/**
 * Content provider of the accounts table and of the accounts' registration status (kept in memory).
 */
public class DBProvider extends ContentProvider {
	/**
	 * Every column of the table, used by SipService to load a full profile.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = new String[] { "id", "active", "wizard", "display_name",
			"acc_id", "reg_uri", "realm", "scheme", "username", "data", "datatype", "proxy", "reg_timeout", "rtp_port",
			"ka_interval", "transport" };
	private static final String[] STATUS_COLUMNS = new String[] { "id", "status_code", "status_text", "expires" };
	private static final int ACCOUNTS = 1, ACCOUNTS_ID = 2, ACCOUNTS_STATUS = 3, ACCOUNTS_STATUS_ID = 4;
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// The # pattern matches only a numeric segment, so a path such as accounts/abc gets
		// NO_MATCH and the calls below throw.
		URI_MATCHER.addURI(SipProfile.AUTHORITY, "accounts", ACCOUNTS);
		URI_MATCHER.addURI(SipProfile.AUTHORITY, "accounts/#", ACCOUNTS_ID);
		URI_MATCHER.addURI(SipProfile.AUTHORITY, "accounts_status", ACCOUNTS_STATUS);
		URI_MATCHER.addURI(SipProfile.AUTHORITY, "accounts_status/#", ACCOUNTS_STATUS_ID);
	}
	/** Registration status per account id. */
	private final Map<Long, ContentValues> status = new TreeMap<Long, ContentValues>();
	private DBAdapter.DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DBAdapter.DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			return helper.getReadableDatabase().query(DBAdapter.DatabaseHelper.ACCOUNTS_TABLE, projection, selection,
					selectionArgs, null, null, sortOrder);
		case ACCOUNTS_ID:
			// Example: accounts/7 with selection "active=?" and args {"1"} runs "id=? AND
			// (active=?)" with {"7", "1"}.
			return helper.getReadableDatabase().query(DBAdapter.DatabaseHelper.ACCOUNTS_TABLE, projection,
					byId(selection), withId(uri, selectionArgs), null, null, sortOrder);
		case ACCOUNTS_STATUS:
		case ACCOUNTS_STATUS_ID:
			// The cursor is a snapshot built for each query; later status updates do not change
			// it.
			MatrixCursor c = new MatrixCursor(STATUS_COLUMNS);
			// Locked because updates and queries can arrive on different binder threads.
			synchronized (status) {
				for (Map.Entry<Long, ContentValues> e : status.entrySet()) {
					// For accounts_status/7 only the entry with key 7 is returned, and an unknown
					// id gives an empty cursor; a key missing from the stored values gives a null
					// cell.
					if (URI_MATCHER.match(uri) == ACCOUNTS_STATUS || e.getKey() == ContentUris.parseId(uri)) {
						ContentValues cv = e.getValue();
						c.addRow(new Object[] { e.getKey(), cv.getAsInteger("status_code"), cv.getAsString("status_text"),
								cv.getAsInteger("expires") });
					}
				}
			}
			return c;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the whole-table URI accepts inserts; a single-row URI throws.
		if (URI_MATCHER.match(uri) != ACCOUNTS) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = helper.getWritableDatabase().insert(DBAdapter.DatabaseHelper.ACCOUNTS_TABLE, null, values);
		// SQLite reports failure as -1; the method then returns null without notifying anyone.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_URI, null);
		return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			count = helper.getWritableDatabase().update(DBAdapter.DatabaseHelper.ACCOUNTS_TABLE, values, selection,
					selectionArgs);
			break;
		case ACCOUNTS_ID:
			count = helper.getWritableDatabase().update(DBAdapter.DatabaseHelper.ACCOUNTS_TABLE, values, byId(selection),
					withId(uri, selectionArgs));
			break;
		case ACCOUNTS_STATUS_ID:
			synchronized (status) {
				// Each update replaces the whole entry for that id, so a key left out of the
				// values reads back as null. The method always reports 1 row, even if no entry
				// existed before.
				status.put(ContentUris.parseId(uri), new ContentValues(values));
			}
			// Only status observers are told; observers of ACCOUNT_URI are not.
			getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_STATUS_URI, null);
			return 1;
		default:
			throw new IllegalArgumentException("Cannot update " + uri);
		}
		// Observers are notified only when at least one row really changed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_URI, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Delete is not supported");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String byId(String selection) {
		// The caller's selection is wrapped in parentheses so that an OR inside it cannot get
		// around the id test: without them, "id=? AND a OR b" would match any row with b.
		return TextUtils.isEmpty(selection) ? "id=?" : "id=? AND (" + selection + ")";
	}

	private static String[] withId(Uri uri, String[] selectionArgs) {
		// null arguments are treated as none, and the id always goes first to match the first ?
		// from byId.
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}
}
