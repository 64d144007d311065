/*
 * Maps one account row between the database and a plain object. The Cursor constructor reads
 * whichever columns a query returned, and getDbContentValues writes every column back.
 * getProfileFromDbId loads one row by id through the content provider. Column names must match the
 * table that DBAdapter creates, and the proxies array is stored as a single proxy column joined
 * with '|'.
 */
package com.galveto.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A SIP account, one row of the accounts table served by DBProvider.
 */
public class SipProfile {
	public static final String AUTHORITY = "com.galveto.app.db";
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/accounts/");
	/**
	 * Statuses under this URI are held in memory by DBProvider, not stored in the table.
	 */
	public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://" + AUTHORITY + "/accounts_status");

	/**
	 * -1 means the profile is not stored; getDbContentValues then leaves id out so the insert
	 * assigns one.
	 */
	public long id = -1;
	public boolean active = true;
	public String wizard = "BASIC";
	public String display_name = "";
	public String acc_id = null;
	public String reg_uri = null;
	public String realm = null;
	public String scheme = null;
	public String username = null;
	public String data = null;
	public int datatype = 0;
	public String[] proxies = null;
	/**
	 * Passed to the stack as the registration expiry when registering; SipService sends 0 instead
	 * to unregister.
	 */
	public int reg_timeout = 900;
	public int rtp_port = -1;
	public int ka_interval = 0;
	public int transport = 0;

	public SipProfile() {
	}

	/** Reads the columns that the cursor has; the others keep their defaults. */
	public SipProfile(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			String column = c.getColumnName(i);
			// NULL columns are skipped, so a NULL keeps the field's default instead of turning
			// into 0 or null.
			if (c.isNull(i)) {
				continue;
			}
			switch (column) {
			case "id": id = c.getLong(i); break;
			case "active": active = c.getInt(i) != 0; break;
			case "wizard": wizard = c.getString(i); break;
			case "display_name": display_name = c.getString(i); break;
			case "acc_id": acc_id = c.getString(i); break;
			case "reg_uri": reg_uri = c.getString(i); break;
			case "realm": realm = c.getString(i); break;
			case "scheme": scheme = c.getString(i); break;
			case "username": username = c.getString(i); break;
			case "data": data = c.getString(i); break;
			case "datatype": datatype = c.getInt(i); break;
			// Empty text gives null rather than an array holding one empty string; "a|b" gives
			// {"a", "b"}. The pipe is escaped because split takes a regex.
			case "proxy": proxies = TextUtils.isEmpty(c.getString(i)) ? null : c.getString(i).split("\\|"); break;
			case "reg_timeout": reg_timeout = c.getInt(i); break;
			case "rtp_port": rtp_port = c.getInt(i); break;
			case "ka_interval": ka_interval = c.getInt(i); break;
			case "transport": transport = c.getInt(i); break;
			// Columns this class does not know are ignored, so extra projection columns are
			// harmless.
			default: break;
			}
		}
	}

	/** The stored row, or a profile with id -1 when there is none. */
	public static SipProfile getProfileFromDbId(Context ctxt, long profileId, String[] projection) {
		SipProfile account = new SipProfile();
		// -1 skips the query and returns the default profile at once.
		if (profileId != -1) {
			Cursor c = ctxt.getContentResolver().query(Uri.withAppendedPath(ACCOUNT_ID_URI_BASE, String.valueOf(profileId)),
					projection, null, null, null);
			if (c != null) {
				try {
					// With no row, the default profile with id -1 is returned, which callers test
					// for.
					if (c.moveToFirst()) {
						account = new SipProfile(c);
					}
				} finally {
					c.close();
				}
			}
		}
		return account;
	}

	public ContentValues getDbContentValues() {
		ContentValues args = new ContentValues();
		// Leaving id out lets the AUTOINCREMENT column pick the value on insert.
		if (id != -1) {
			args.put("id", id);
		}
		args.put("active", active ? 1 : 0);
		args.put("wizard", wizard);
		args.put("display_name", display_name);
		args.put("acc_id", acc_id);
		args.put("reg_uri", reg_uri);
		args.put("realm", realm);
		args.put("scheme", scheme);
		args.put("username", username);
		args.put("data", data);
		args.put("datatype", datatype);
		// null proxies are stored as "", which the Cursor constructor reads back as null, so the
		// value survives a round trip.
		args.put("proxy", proxies == null ? "" : TextUtils.join("|", proxies));
		args.put("reg_timeout", reg_timeout);
		args.put("rtp_port", rtp_port);
		args.put("ka_interval", ka_interval);
		args.put("transport", transport);
		return args;
	}
}
