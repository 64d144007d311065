/*
 * Checks where Splash leads with and without a stored account, against a local OperatorServer that
 * is started and stopped around each test.
 */
package com.galveto.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.galveto.app.TestSupport;
import com.galveto.app.api.SipProfile;
import com.galveto.app.db.DBProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import operator.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private OperatorServer operator;

	@Before
	public void startOperator() throws Exception {
		operator = TestSupport.startOperator();
	}

	@After
	public void stopOperator() {
		TestSupport.stop(operator);
	}

	@Test
	public void withoutAccountOpensLogin() throws Exception {
		TestSupport.launch(Splash.class, null);
		TestSupport.next(Login.class);
	}

	@Test
	public void storedAccountIsReprovisionedAndOpensHomeSIP() throws Exception {
		// The account is stored with an old registrar, so the reg_uri check below shows that
		// provisioning replaced it.
		TestSupport.storeAccount("1001", "secret", "sip:old.example:1");
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// SIM values are set so that the provisioning request carries the ISP name, which the
		// operator logs under Splash.isp_key.
		shadowOf(phone).setSimCountryIso("fr");
		shadowOf(phone).setSimOperatorName("TestNet");
		operator.answer("rereg", "");
		TestSupport.launch(Splash.class, null);
		TestSupport.next(HomeSIP.class);
		// The trailing space stops TestNet from matching only the start of a longer logged value.
		assertTrue(TestSupport.got(operator, Splash.isp_key + "=TestNet "));
		SipProfile account = SipProfile.getProfileFromDbId(RuntimeEnvironment.getApplication(), 1,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals("sip:127.0.0.1:" + operator.sipPort(), account.reg_uri);
		assertEquals(1800, account.reg_timeout);
	}

	@Test
	public void backClosesWithNoNextScreen() throws Exception {
		Splash splash = TestSupport.launch(Splash.class, null);
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
		// Sleeps 3.5 seconds of real time, then runs the main looper's queue, so a delayed start
		// would be recorded if back had not cancelled it.
		Thread.sleep(3500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
