/*
 * Tests InCallActivity22 without a SIP stack. start binds a dynamic proxy of ISipService, and the
 * proxy answers from this test's fields. A test therefore changes what the screen sees by
 * replacing calls, or speaker and bluetooth, and then broadcasting CALL_CHANGED or MEDIA_CHANGED.
 * Each hangup is recorded by call id in hungUp, which the priority and locker tests assert on.
 * After every change the main looper is idled, sometimes with virtual time advanced, so the
 * activity's posted work runs before the assertion.
 */
package com.galveto.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.galveto.app.R;
import com.galveto.app.api.ISipService;
import com.galveto.app.api.MediaState;
import com.galveto.app.api.SipCallSession;
import com.galveto.app.service.SipService;
import com.galveto.app.utils.PreferencesProviderWrapper;
import com.galveto.app.widgets.ScreenLocker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Call priority, proximity rules and lifecycle of the in-call screen, with a fake service bound in place of SipService. */
@RunWith(RobolectricTestRunner.class)
public class InCallActivity22Test {
	private SipCallSession[] calls;
	private boolean speaker, bluetooth;
	private final List<Integer> hungUp = new ArrayList<>();
	private ActivityController<InCallActivity22> controller;
	private InCallActivity22 activity;

	private static SipCallSession call(int id, int state, boolean incoming, boolean held, long start) {
		SipCallSession c = new SipCallSession();
		c.callId = id;
		c.callState = state;
		c.incoming = incoming;
		c.localHeld = held;
		c.callStart = start;
		c.remoteContact = "\"200" + id + "\" <sip:200" + id + "@example.org>";
		return c;
	}

	private void start(SipCallSession... c) {
		calls = c;
		Application app = RuntimeEnvironment.getApplication();
		Binder binder = new Binder();
		// Only getCalls, getCurrentMediaState and asBinder return a value; every other method,
		// hangup included, returns null from the handler.
		ISipService service = (ISipService) Proxy.newProxyInstance(ISipService.class.getClassLoader(),
				new Class<?>[] { ISipService.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getCalls":
						return calls;
					case "getCurrentMediaState":
						MediaState media = new MediaState();
						media.isSpeakerphoneOn = speaker;
						media.isBluetoothScoOn = bluetooth;
						return media;
					case "asBinder":
						return binder;
					case "hangup":
						// The proxy passes the call id as hangup's first argument, boxed as an
						// Integer.
						hungUp.add((Integer) args[0]);
					}
					return null;
				});
		// The descriptor must equal the interface's AIDL descriptor, so that asInterface finds
		// this proxy through queryLocalInterface and uses it directly.
		binder.attachInterface(service, "com.galveto.app.api.ISipService");
		// Any bindService call to SipService in this test receives this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), binder);
		controller = Robolectric.buildActivity(InCallActivity22.class,
				new Intent(app, InCallActivity22.class).putExtra("call_info", c[0])).setup();
		activity = controller.get();
		idle(0);
	}

	@After
	public void tearDown() {
		// Tests that destroy the activity themselves are skipped here, so the controller is not
		// driven through destroy a second time.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void update(SipCallSession... c) {
		calls = c;
		// The activity's receiver reacts by asking the proxy for getCalls again, which now returns
		// c.
		activity.sendBroadcast(new Intent("com.galveto.app.service.CALL_CHANGED"));
		idle(0);
	}

	private void media(boolean speakerOn, boolean bluetoothOn) {
		speaker = speakerOn;
		bluetooth = bluetoothOn;
		activity.sendBroadcast(new Intent("com.galveto.app.service.MEDIA_CHANGED"));
		idle(0);
	}

	@Test
	public void endCallChoiceHangsUpThePrioritaryCall() {
		start(call(1, 5, false, false, 200));
		// These four updates fix the priority order. State 5 beats state 6 (2 over 1), and an
		// unheld call beats a held one (4 over 3). With equal state and hold, the call started at
		// 200 beats the one started at 300 (6 over 5). State 5 still beats state 6 when the
		// state-5 call is held (8 over 7). Choice 1 is the end-call choice.
		update(call(1, 6, false, false, 100), call(2, 5, false, false, 300));
		activity.onLeftRightChoice(1);
		update(call(3, 5, false, true, 100), call(4, 5, false, false, 300));
		activity.onLeftRightChoice(1);
		update(call(5, 5, false, false, 300), call(6, 5, false, false, 200));
		activity.onLeftRightChoice(1);
		update(call(7, 6, false, false, 100), call(8, 5, false, true, 300));
		activity.onLeftRightChoice(1);
		assertEquals(Arrays.asList(2, 4, 6, 8), hungUp);
	}

	@Test
	public void muteWithoutTheServiceIsKeptAndTheScreenLockEndsWithTheScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// With SipService unbindable the screen has no service, so mute can only be kept in the
		// microphone preference.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, SipService.class));
		start(call(1, 5, false, false, 0));
		activity.findViewById(R.id.tgb_mutebutton).performClick();
		assertTrue(new PreferencesProviderWrapper(activity).getPreferenceBooleanValue("microphone", false));
		// The screen holds a wake lock while it is open, and destroying the screen must release
		// it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void proximityNeedsLiveNonRingingCallsWithoutVideoSpeakerOrBluetooth() {
		// Each step changes one condition. Outgoing calls in state 1 or 3 allow proximity; an
		// incoming call in state 3 blocks it. An incoming state-2 call beside an active one blocks
		// it, and so does a video call. An incoming call in state 6 does not block it, but speaker
		// or bluetooth does. A lone state-6 call turns it off.
		start(call(1, 1, false, false, 0));
		assertTrue(activity.shouldActivateProximity());
		update(call(1, 3, false, false, 0));
		assertTrue(activity.shouldActivateProximity());
		update(call(2, 3, true, false, 0));
		assertFalse(activity.shouldActivateProximity());
		update(call(1, 5, false, false, 0), call(2, 2, true, false, 0));
		assertFalse(activity.shouldActivateProximity());
		// The copy constructor keeps every field of the built call, and only mediaHasVideo is
		// forced to true.
		SipCallSession video = new SipCallSession(call(3, 5, false, false, 0)) {
			@Override
			public boolean mediaHasVideo() {
				return true;
			}
		};
		update(call(1, 5, false, false, 0), video);
		assertFalse(activity.shouldActivateProximity());
		update(call(1, 5, false, false, 0), call(2, 6, true, false, 0));
		assertTrue(activity.shouldActivateProximity());
		media(true, false);
		assertFalse(activity.shouldActivateProximity());
		media(false, true);
		assertFalse(activity.shouldActivateProximity());
		media(false, false);
		assertTrue(activity.shouldActivateProximity());
		update(call(1, 6, false, false, 0));
		assertFalse(activity.shouldActivateProximity());
	}

	@Test
	public void withoutSensorTheLockerShowsAfterDelayWhileProximityIsAllowed() {
		start(call(1, 5, false, false, SystemClock.elapsedRealtime()));
		ScreenLocker locker = activity.findViewById(R.id.lockerOverlay);
		assertEquals(View.GONE, locker.getVisibility());
		// With no proximity sensor, the locker overlay appears after 11 seconds of idling while
		// proximity is allowed.
		idle(11);
		assertEquals(View.VISIBLE, locker.getVisibility());
		// Choice 0 hides the locker, and the locker comes back after the same delay.
		activity.onLeftRightChoice(0);
		assertEquals(View.GONE, locker.getVisibility());
		idle(11);
		assertEquals(View.VISIBLE, locker.getVisibility());
		// With the speaker on, proximity is not allowed, so the locker stays hidden however long
		// the screen idles.
		media(true, false);
		idle(11);
		assertEquals(View.GONE, locker.getVisibility());
		media(false, false);
		idle(11);
		assertEquals(View.VISIBLE, locker.getVisibility());
		// The locker's second child acts as an end-call control for the current call.
		locker.getChildAt(1).performClick();
		assertEquals(Arrays.asList(1), hungUp);
	}
}
