package com.galveto.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.galveto.app.R;
import com.galveto.app.TestSupport;
import com.galveto.app.api.SipProfile;
import com.galveto.app.db.DBProvider;
import com.galveto.app.utils.PreferencesProviderWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import operator.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private OperatorServer operator;
	private Login login;

	@Before
	public void startAtLogin() throws Exception {
		operator = TestSupport.startOperator();
		Splash splash = TestSupport.launch(Splash.class, null);
		assertEquals("Version:1.3.2", ((android.widget.TextView) splash.findViewById(R.id.spversion)).getText().toString());
		login = TestSupport.next(Login.class);
	}

	@After
	public void stopOperator() {
		TestSupport.stop(operator);
	}

	private void enter(String brandpin, String user, String password) {
		((EditText) login.findViewById(R.id.brandpin)).setText(brandpin);
		((EditText) login.findViewById(R.id.screen_identity_editText_impi)).setText(user);
		((EditText) login.findViewById(R.id.screen_identity_editText_password)).setText(password);
		login.findViewById(R.id.screen_identity_btnsubmit).performClick();
	}

	private String alertFor(String user, String password) throws Exception {
		// The last alert is remembered, so the wait below only accepts a dialog created by this
		// submit.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		enter("77", user, password);
		// the progress dialog shows at once; the alert comes with the operator's answer
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void refusesBadCredentialsWithTheirMessages() throws Exception {
		// The messages are checked in this order: an empty user, a user with a space, 9999 and
		// 1002, and then no server at all. The operator's accounts file must lack 9999 and mark
		// 1002 as inactive.
		assertEquals(" Please enter the credentials ", alertFor("", "secret"));
		assertEquals("Please enter the valid credentials", alertFor("10 01", "secret"));
		assertEquals("Wrong Dialer", alertFor("9999", "secret"));
		assertEquals("Inactive Dialer", alertFor("1002", "secret"));
		// Stopping the operator closes both its HTTP and SIP ports, so the next submit cannot
		// reach provisioning.
		operator.stop();
		assertTrue(alertFor("1001", "secret").startsWith("Please check your network connection"));
	}

	@Test
	public void activeUserIsStoredAndOpensHomeSIPOnAWifiOnlyDevice() throws Exception {
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		enter("77", "1001", "secret");
		TestSupport.next(HomeSIP.class);
		// Sent fields are logged as space-separated name=value pairs, so the trailing space makes
		// 77 match exactly.
		assertTrue(TestSupport.got(operator, Splash.brand_key + "=77 "));
		SipProfile account = SipProfile.getProfileFromDbId(login, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals("1001", account.username);
		assertEquals("secret", account.data);
		// reg_uri is built from the registrarIp that the operator returns, which is its loopback
		// address and SIP port.
		assertEquals("sip:127.0.0.1:" + operator.sipPort(), account.reg_uri);
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(login);
		// sprt and rtrp are stored as strings from the provisioning answer, here 0 and 4000.
		assertEquals("0", prefs.getPreferenceStringValue("sprt"));
		assertEquals("4000", prefs.getPreferenceStringValue("rtrp"));
	}
}
