/*
 * Runs under Robolectric against the app's content provider through the application's
 * ContentResolver. The first insert is asserted to get id 1, so each test expects an empty
 * accounts table at its start. One test writes a SipProfile through getDbContentValues, reads it
 * back with getProfileFromDbId, updates it by id and filters it by the active column. The other
 * writes status rows to the account status URI, then checks the observer notification and the
 * label that AccountListUtils derives from the status.
 */
package com.galveto.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galveto.app.api.SipProfile;
import com.galveto.app.utils.AccountListUtils;
import com.galveto.app.utils.AccountListUtils.AccountStatusDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The accounts table and the registration status as served by DBProvider. */
@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = ctx.getContentResolver();

	@Test
	public void accountRowRoundTripsThroughProvider() {
		SipProfile p = new SipProfile();
		p.username = "1001";
		p.data = "secret";
		p.reg_uri = "sip:registrar:5060";
		p.proxies = new String[] { "sip:a", "sip:b" };
		assertEquals(1, ContentUris.parseId(cr.insert(SipProfile.ACCOUNT_URI, p.getDbContentValues())));
		SipProfile r = SipProfile.getProfileFromDbId(ctx, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		// Joining every field into one string makes a single assertion report all mismatching
		// columns at once, and it checks that the proxies array comes back in its written order.
		assertEquals("1 1001 secret sip:registrar:5060 sip:a|sip:b",
				r.id + " " + r.username + " " + r.data + " " + r.reg_uri + " " + TextUtils.join("|", r.proxies));

		r.reg_uri = "sip:other:5070";
		// The update goes through the id URI with the full values of the profile just read, so
		// reg_uri is the only value that differs; a count of 1 shows the id matched exactly one
		// row.
		assertEquals(1, cr.update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), r.getDbContentValues(), null, null));
		assertEquals("sip:other:5070", SipProfile.getProfileFromDbId(ctx, 1, DBProvider.ACCOUNT_FULL_PROJECTION).reg_uri);

		// Nothing set active on the new profile, yet it is found under active=1, so the values
		// built for a fresh SipProfile leave it active.
		Cursor c = cr.query(SipProfile.ACCOUNT_URI, new String[] { "id" }, "active=?", new String[] { "1" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getLong(0));
		c.close();
		// A missing row gives a profile whose id is -1 rather than null, so callers must test the
		// id.
		assertEquals(-1, SipProfile.getProfileFromDbId(ctx, 2, DBProvider.ACCOUNT_FULL_PROJECTION).id);
	}

	@Test
	public void statusUpdateNotifiesAndGivesLabel() {
		final int[] changes = { 0 };
		// The observer is registered with descendants set to true, so the per-account URI that
		// setStatus builds by appending id 1 still reaches it.
		cr.registerContentObserver(SipProfile.ACCOUNT_STATUS_URI, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		setStatus(200, "OK", 1800);
		// The observer's handler runs on the main looper, so the counter stays 0 until the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, changes[0]);
		// The label and availability follow the status: code 200 gives Registered with calls
		// allowed, and code 403 with text Forbidden gives the label Forbidden with calls blocked.
		AccountStatusDisplay d = AccountListUtils.getAccountDisplay(ctx, 1);
		assertEquals("Registered", d.statusLabel);
		assertTrue(d.availableForCalls);

		setStatus(403, "Forbidden", 0);
		d = AccountListUtils.getAccountDisplay(ctx, 1);
		assertEquals("Forbidden", d.statusLabel);
		assertFalse(d.availableForCalls);
	}

	/**
	 * Writes only the three status columns these checks need, through the id URI for account 1.
	 */
	private void setStatus(int code, String text, int expires) {
		ContentValues cv = new ContentValues();
		cv.put("status_code", code);
		cv.put("status_text", text);
		cv.put("expires", expires);
		cr.update(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_URI, 1), cv, null, null);
	}
}
