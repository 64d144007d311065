/*
 * Drives the tabbed main screen end to end against a local OperatorServer. TestSupport starts that
 * server before each test and stops it after. The tests cover the registration status text, the
 * balance, an outgoing call, the settings tab and the fallback to the phone's own dialer. They
 * read state through static fields the screens publish, such as RegistrationState.textView,
 * Dialerpage.bal and HomeSIP.service, and write call state into the private file abc.txt. Checks
 * that wait on network replies go through TestSupport.waitFor with a condition instead of
 * asserting at once.
 */
package com.galveto.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galveto.app.R;
import com.galveto.app.TestSupport;
import com.galveto.app.api.SipProfile;
import com.galveto.app.plugins.telephony.CallHandler;
import com.galveto.app.utils.CallHandlerPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.net.DatagramSocket;

import operator.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class HomeSIPTest {
	private OperatorServer operator;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startOperator() throws Exception {
		operator = TestSupport.startOperator();
	}

	@After
	public void stop() {
		TestSupport.stop(operator);
	}

	/**
	 * The whole status text must be equal, so a status that only contains the expected words does
	 * not count.
	 */
	private void waitForStatus(String text) throws Exception {
		TestSupport.waitFor(() -> RegistrationState.textView.getText().toString().equals(text));
	}

	@Test
	public void dialerShowsRegistrationAndBalanceAndCallsOut() throws Exception {
		HomeSIP home = TestSupport.startWithAccount("1001", "secret");
		// The dialer is the first tab and settings is at index 1, which the settings tests below
		// rely on.
		assertEquals(2, home.getTabWidget().getTabCount());
		Dialerpage dialer = (Dialerpage) home.getCurrentActivity();
		// HomeSIP.service is a static field that is set later, so it is waited for instead of
		// being read once.
		TestSupport.waitFor(() -> HomeSIP.service != null);
		waitForStatus("Registered");
		// The operator sends each user's balance from its accounts file during provisioning, and
		// for user 1001 it must read 12.50 here.
		TestSupport.waitFor(() -> Dialerpage.bal.getText().toString().equals("12.50"));
		((EditText) dialer.findViewById(R.id.digits)).setText("2001");
		dialer.findViewById(R.id.dialButton).performClick();
		InCallActivity22 inCall = TestSupport.next(InCallActivity22.class);
		TestSupport.waitFor(() -> InCallActivity22.txt_callstatus.getText().toString().equals("Connected"));
		// The operator logs the first line of each received message, so this checks that the
		// dialed digits became the user part of the request URI.
		assertTrue(TestSupport.got(operator, "INVITE sip:2001@"));
		inCall.findViewById(R.id.tgb_endButton).performClick();
		// The hangup travels over UDP, so the BYE is awaited instead of being asserted at once.
		TestSupport.waitFor(() -> TestSupport.got(operator, "BYE"));
	}

	@Test
	public void statusLineTellsWrongCredentialsAndTimeOut() throws Exception {
		TestSupport.startWithAccount("1001", "wrong");
		waitForStatus("Wrong Username or Password");
		// With the wrong password, no balance is shown.
		assertEquals("", Dialerpage.bal.getText().toString());
		// Binding port 0 and closing the socket yields a local UDP port that nothing listens on,
		// so a REGISTER sent there gets no answer.
		int deadPort;
		try (DatagramSocket socket = new DatagramSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		ContentValues values = new ContentValues();
		values.put("reg_uri", "sip:127.0.0.1:" + deadPort);
		// Only reg_uri changes in the stored account, and relaunching HomeSIP with CLEAR_TOP is
		// what lets the new registrar address take effect before the timeout text is awaited.
		app.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), values, null, null);
		TestSupport.launch(new Intent(app, HomeSIP.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		waitForStatus("Request Time out");
	}

	@Test
	public void settingsTabRefusesDuringCallAndRegistersTheResubmittedAccount() throws Exception {
		HomeSIP home = TestSupport.startWithAccount("1001", "secret");
		waitForStatus("Registered");
		home.getTabHost().setCurrentTab(1);
		Settings_Tab settings = (Settings_Tab) home.getCurrentActivity();
		assertEquals("1001", ((EditText) settings.findViewById(R.id.screen_identity_editText_impi)).getText().toString());
		// A 1 in abc.txt marks a call in progress, and submit must then answer with this alert
		// instead of going ahead.
		writeCallFlag(1);
		settings.findViewById(R.id.screen_identity_btnsubmit).performClick();
		assertEquals("Please disconnect the call first",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_title)).getText().toString());
		writeCallFlag(0);
		// Removing the mobile network entry leaves the device with no mobile network, as in
		// LoginTest's Wi-Fi-only case.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		((EditText) settings.findViewById(R.id.brandpin)).setText("88");
		((EditText) settings.findViewById(R.id.screen_identity_editText_password)).setText("wrong");
		settings.findViewById(R.id.screen_identity_btnsubmit).performClick();
		TestSupport.next(HomeSIP.class);
		// The operator logs sent fields as space-separated name=value pairs, so the trailing space
		// makes 88 match exactly and not as the prefix of a longer value.
		assertTrue(TestSupport.got(operator, Splash.brand_key + "=88 "));
		// The earlier registration is removed with Expires 0, and the resubmitted account, whose
		// password is wrong, must then fail to register.
		TestSupport.waitFor(() -> TestSupport.got(operator, "Expires: 0"));
		waitForStatus("Wrong Username or Password");
	}

	@Test
	public void backInSettingsTabReachesHomeSIP() throws Exception {
		HomeSIP home = TestSupport.startWithAccount("1001", "secret");
		home.getTabHost().setCurrentTab(1);
		// Back from the settings tab activity must finish the parent HomeSIP as well.
		home.getCurrentActivity().onBackPressed();
		assertTrue(home.isFinishing());
	}

	/**
	 * write(int) stores one byte, the low eight bits of value, and MODE_PRIVATE replaces the file
	 * instead of appending to it, so the file always holds just this flag.
	 */
	private void writeCallFlag(int value) throws Exception {
		FileOutputStream out = app.openFileOutput("abc.txt", Context.MODE_PRIVATE);
		out.write(value);
		out.close();
	}

	@Test
	public void withoutSipAccountTheNumberGoesToTheTelephonyHandler() throws Exception {
		// With no SIP account stored, the selected account must be the id that CallHandlerPlugin
		// assigns to the telephony CallHandler component.
		HomeSIP home = TestSupport.launch(HomeSIP.class, null);
		Dialerpage dialer = (Dialerpage) home.getCurrentActivity();
		RegistrationState line = (RegistrationState) dialer.findViewById(R.id.registration_state);
		String telephony = new ComponentName(app, CallHandler.class).flattenToString();
		assertEquals(CallHandlerPlugin.getAccountIdForCallHandler(app, telephony), line.getSelectedAccount().id);
		((EditText) dialer.findViewById(R.id.digits)).setText("5551234");
		dialer.findViewById(R.id.dialButton).performClick();
		Intent[] call = new Intent[1];
		// The telephony call leaves as a started activity, which is polled from the application
		// shadow until it appears.
		TestSupport.waitFor(() -> (call[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CALL + " tel:5551234", call[0].getAction() + " " + call[0].getData());
		// After the phone type is set to none, the selection is expected to read -1.
		shadowOf((TelephonyManager) line.getContext().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(-1, line.getSelectedAccount().id);
		assertNotNull(home);
	}
}
