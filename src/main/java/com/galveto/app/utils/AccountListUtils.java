/*
 * Reads one account's status row, by id, through the content resolver.
 */
package com.galveto.app.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.galveto.app.R;
import com.galveto.app.api.SipProfile;

/**
 * Turns an account's registration status from DBProvider into a label and call availability.
 */
public class AccountListUtils {
	public static class AccountStatusDisplay {
		public String statusLabel;
		public boolean availableForCalls;
	}

	public static AccountStatusDisplay getAccountDisplay(Context context, long accountId) {
		AccountStatusDisplay display = new AccountStatusDisplay();
		// The empty label and false availability are the result when the cursor is null or holds
		// no row.
		display.statusLabel = "";
		Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_URI, accountId),
				null, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					int code = c.getInt(c.getColumnIndex("status_code"));
					// Code 200 with expires above 0 is registered and callable. Code 200 with
					// expires of 0 or less keeps the empty label and is not callable. Any other
					// code shows status_text and is not callable.
					if (code == 200 && c.getInt(c.getColumnIndex("expires")) > 0) {
						display.statusLabel = context.getString(R.string.acct_registered);
						display.availableForCalls = true;
					} else if (code != 200) {
						display.statusLabel = c.getString(c.getColumnIndex("status_text"));
					}
				}
			} finally {
				c.close();
			}
		}
		return display;
	}
}
