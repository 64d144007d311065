/*
 * Before each test, account 1001 registers with a local OperatorServer. The test then uses the
 * operator's call and bye commands to play the far end of an incoming call. It checks what the
 * in-call screen shows and what the operator receives. The app's in-call flag is read back from
 * abc.txt, whose first byte must be non-zero during the call and 0 after it.
 */
package com.galveto.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.widget.Button;

import com.galveto.app.R;
import com.galveto.app.TestSupport;
import com.galveto.app.ui.incall.InCallMediaControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;

import operator.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
	private OperatorServer operator;

	@Before
	public void registerAccount() throws Exception {
		operator = TestSupport.startOperator();
		TestSupport.startWithAccount("1001", "secret");
		TestSupport.waitFor(() -> RegistrationState.textView.getText().toString().equals("Registered"));
	}

	@After
	public void stop() {
		TestSupport.stop(operator);
	}

	/**
	 * read() returns the first byte, or -1 if the file is empty.
	 */
	private static int callFlag() throws Exception {
		try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("abc.txt")) {
			return in.read();
		}
	}

	@Test
	public void callIsAnsweredWithSasAndDtmfThenEndedByTheFarEnd() throws Exception {
		// The operator calls 1001 from 2001 with ab12 in an X-SAS header, which is what leads to
		// the SAS dialog once the call is answered.
		operator.command("call 1001 2001 ab12");
		InCallActivity22 screen = TestSupport.next(InCallActivity22.class);
		assertEquals("2001", InCallActivity22.txt_callnumber.getText().toString());
		assertEquals("Incoming", InCallActivity22.txt_callstatus.getText().toString());
		assertTrue(callFlag() != 0);
		// While the call rings, the second dialpad button is labelled Answer.
		Button answer = screen.findViewById(R.id.dialpadButton2);
		assertEquals("Answer", answer.getText().toString());
		answer.performClick();
		TestSupport.waitFor(() -> InCallActivity22.txt_callstatus.getText().toString().equals("Connected"));
		// The operator logs the app's 200 OK to its INVITE, so this waits until the answer has
		// reached the far end.
		TestSupport.waitFor(() -> TestSupport.got(operator, "SIP/2.0 200 OK"));
		AlertDialog sas = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the SAS dialog must send a request that carries X-SAS-Verified: yes.
		sas.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> TestSupport.got(operator, "X-SAS-Verified: yes"));
		screen.findViewById(R.id.tgb_keypadButton).performClick();
		// The keypad is opened first so the digit buttons can be pressed, and the digit 5 reaches
		// the operator in an X-DTMF header.
		screen.findViewById(R.id.view_dialer_buttons_5).performClick();
		TestSupport.waitFor(() -> TestSupport.got(operator, "X-DTMF: 5"));
		screen.findViewById(R.id.tgb_mutebutton).performClick();
		// With the service bound, mute sets the AudioManager microphone, unlike the preference
		// that InCallActivity22Test sees without a service.
		assertTrue(((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
		screen.findViewById(R.id.btn_settings).performClick();
		assertEquals(InCallMediaControl.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		operator.command("bye 1001");
		TestSupport.waitFor(() -> InCallActivity22.txt_callstatus.getText().toString().equals("Disconnected"));
		// After the far end's BYE, the flag byte is back to 0 and the screen finishes.
		assertEquals(0, callFlag());
		TestSupport.waitFor(screen::isFinishing);
	}
}
