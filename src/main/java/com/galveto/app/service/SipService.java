/*
 * Runs the SIP stack inside the app's process and exposes it to screens through the binder field.
 * Both starting and binding call startStack, which starts the stack only once, on the port from
 * the sprt preference, and then registers account row 1. UAStateReceiver takes the stack's events
 * and updates the shared calls list. The binder methods read copies of that list, drive the stack
 * and change the AudioManager routing, and each change is announced by a broadcast limited to this
 * app's package. onDestroy stops the stack.
 */
package com.galveto.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.view.KeyEvent;

import com.galveto.app.api.ISipService;
import com.galveto.app.api.MediaState;
import com.galveto.app.api.SipCallSession;
import com.galveto.app.api.SipProfile;
import com.galveto.app.db.DBProvider;
import com.galveto.app.pjsip.UAStateReceiver;
import com.galveto.app.utils.Log;
import com.galveto.app.utils.PreferencesProviderWrapper;

import org.pjsip.pjsua.SipStack;

import java.io.IOException;
import java.util.ArrayList;

/** The SIP service: runs the stack, registers account row 1, keeps the calls and routes the audio. */
public class SipService extends Service {
	private static final String THIS_FILE = "SipService";
	/** The calls, ended ones kept until a new call starts; guarded by itself. */
	public final ArrayList<SipCallSession> calls = new ArrayList<SipCallSession>();
	private SipStack stack;
	private UAStateReceiver receiver;
	private AudioManager audioManager;
	private PreferencesProviderWrapper prefs;

	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver must exist before the stack, which takes it as its listener.
		receiver = new UAStateReceiver(this);
		stack = new SipStack(receiver);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		prefs = new PreferencesProviderWrapper(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startStack();
		// After the system kills the service, it is not restarted until something starts or binds
		// it again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding alone starts the stack as well, so screens that only bind do not also need
		// startService.
		startStack();
		return binder;
	}

	@Override
	public void onDestroy() {
		stack.stop();
		super.onDestroy();
	}

	/** Starts the stack on the sprt port (0 when unset) and registers account row 1. */
	private void startStack() {
		// Repeated starts and binds return here, so the stack is not started or registered twice.
		if (stack.isStarted()) {
			return;
		}
		int port = 0;
		try {
			// A value that doesn't parse as a number also leaves port 0.
			port = Integer.parseInt(prefs.getPreferenceStringValue("sprt").trim());
		} catch (NumberFormatException e) {
		}
		try {
			stack.start(port);
		} catch (IOException e) {
			Log.e(THIS_FILE, "Can't start the stack on port " + port, e);
			// On failure the account is not registered.
			return;
		}
		register(1, true);
	}

	/** Registers the stored account (reg_uri "sip:host[:port]") for its reg_timeout, or unregisters it. */
	private void register(int accId, boolean on) {
		SipProfile acc = SipProfile.getProfileFromDbId(this, accId, DBProvider.ACCOUNT_FULL_PROJECTION);
		// Nothing happens if the row is missing, has no reg_uri, or the stack is not running.
		if (acc.id == -1 || acc.reg_uri == null || !stack.isStarted()) {
			return;
		}
		// "sip:host:5080" splits into {"host", "5080"}, giving port 5080; "sip:host" has no second
		// part and keeps 5060, and so does a port that does not parse.
		String[] parts = acc.reg_uri.replaceFirst("^sip:", "").split(":");
		int port = 5060;
		if (parts.length > 1) {
			try {
				port = Integer.parseInt(parts[1].trim());
			} catch (NumberFormatException e) {
			}
		}
		// An expiry of 0 unregisters; otherwise the account's own reg_timeout is used.
		stack.register(accId, parts[0].trim(), port, acc.username, acc.data, on ? acc.reg_timeout : 0);
	}

	/** Sends action (CALL_CHANGED, MEDIA_CHANGED, SHOW_SAS) to the app, with the call and SAS when given. */
	public void broadcast(String action, SipCallSession call, String sas) {
		Intent intent = new Intent("com.galveto.app.service." + action);
		// setPackage keeps the broadcast inside this app.
		intent.setPackage(getPackageName());
		if (call != null) {
			// A copy fixes the call as it is now, since the list entry keeps changing on the main
			// thread.
			intent.putExtra("call_info", new SipCallSession(call));
		}
		if (sas != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, sas);
		}
		sendBroadcast(intent);
	}

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public SipCallSession[] getCalls() {
			synchronized (calls) {
				// Deep copies are made under the lock, so callers cannot change the service's
				// entries and the list cannot change while it is being copied.
				SipCallSession[] copy = new SipCallSession[calls.size()];
				for (int i = 0; i < copy.length; i++) {
					copy[i] = new SipCallSession(calls.get(i));
				}
				return copy;
			}
		}

		@Override
		public MediaState getCurrentMediaState() {
			// Reads the live AudioManager state each time; nothing is cached.
			MediaState state = new MediaState();
			state.isMicrophoneMute = audioManager.isMicrophoneMute();
			state.isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
			state.isBluetoothScoOn = audioManager.isBluetoothScoOn();
			return state;
		}

		@Override
		public void answer(int callId, int status) {
			stack.answer(callId, status);
		}

		@Override
		public void hangup(int callId, int status) {
			stack.hangup(callId, status);
		}

		@Override
		public void hold(int callId) {
			stack.hold(callId);
			SipCallSession held = null;
			synchronized (calls) {
				for (SipCallSession call : calls) {
					if (call.callId == callId) {
						call.localHeld = true;
						held = call;
					}
				}
			}
			if (held != null) {
				broadcast("CALL_CHANGED", held, null);
			}
		}

		@Override
		public void sendDtmf(int callId, int keyCode) {
			// KEYCODE_0 to KEYCODE_POUND are consecutive (7 to 18), so keyCode - KEYCODE_0 indexes
			// the string: 16 gives '9', 17 '*' and 18 '#'; other codes are ignored.
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_POUND) {
				stack.sendDtmf(callId, "0123456789*#".charAt(keyCode - KeyEvent.KEYCODE_0));
			}
		}

		@Override
		public void setMicrophoneMute(boolean on) {
			audioManager.setMicrophoneMute(on);
			broadcast("MEDIA_CHANGED", null, null);
		}

		@Override
		public void setSpeakerphoneOn(boolean on) {
			audioManager.setSpeakerphoneOn(on);
			broadcast("MEDIA_CHANGED", null, null);
		}

		@Override
		public void setBluetoothOn(boolean on) {
			if (on) {
				audioManager.startBluetoothSco();
			} else {
				audioManager.stopBluetoothSco();
			}
			audioManager.setBluetoothScoOn(on);
			// The Bluetooth choice is also saved as the "bluetooth" preference.
			prefs.setPreferenceBooleanValue("bluetooth", on);
			broadcast("MEDIA_CHANGED", null, null);
		}

		@Override
		public void adjustVolume(SipCallSession callInfo, int direction, int flags) {
			// Adjusts the voice call stream, whatever call is passed in.
			audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, flags);
			broadcast("MEDIA_CHANGED", null, null);
		}

		@Override
		public void zrtpSASVerified(int callId) {
			stack.sasVerified(callId, true);
		}

		@Override
		public void zrtpSASRevoke(int callId) {
			stack.sasVerified(callId, false);
		}

		@Override
		public void setAccountRegistration(int accId, int renew) {
			// Any non-zero renew registers with the account's own reg_timeout.
			register(accId, renew != 0);
		}

		@Override
		public void sipStop() {
			stack.stop();
		}

		@Override
		public void makeCall(String callee, int accId) {
			// Set before the call is placed, so the receiver's state callbacks for the new call
			// see this account and number.
			receiver.setOutgoing(accId, callee);
			stack.makeCall(accId, callee);
		}
	};
}
