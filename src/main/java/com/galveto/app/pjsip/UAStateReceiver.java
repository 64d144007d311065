package com.galveto.app.pjsip;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.galveto.app.api.SipCallSession;
import com.galveto.app.api.SipProfile;
import com.galveto.app.service.SipService;
import com.galveto.app.ui.InCallActivity22;

import org.pjsip.pjsua.SipStack;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;

/** Takes the stack's events onto the main thread: account status, the service's calls, the in-call screen. */
public class UAStateReceiver implements SipStack.Listener {
	/** True when the last new call came in, false when it went out. */
	public static boolean incoming_call = false;
	private final SipService service;
	/**
	 * Stack callbacks arrive on the stack's threads. Posting to the main thread keeps sasOfCall
	 * and registeredAccId on one thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** SAS of incoming INVITEs, shown once the call is confirmed; main thread only. */
	private final HashMap<Integer, String> sasOfCall = new HashMap<Integer, String>();
	private int registeredAccId = -1;
	private volatile int outAccId = -1;
	private volatile String outNumber = "";

	public UAStateReceiver(SipService service) {
		this.service = service;
	}

	/** Account and number of the call the service is about to make. */
	public void setOutgoing(int accId, String number) {
		outAccId = accId;
		outNumber = number;
	}

	@Override
	public void onRegistrationState(final int accId, final int code, final String reason, final int expires) {
		handler.post(() -> {
			// Incoming calls are put on the last account that reported a registration state.
			registeredAccId = accId;
			ContentValues cv = new ContentValues();
			cv.put("status_code", code);
			cv.put("status_text", reason);
			cv.put("expires", expires);
			service.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_URI, accId), cv, null, null);
		});
	}

	@Override
	public void onIncomingCall(final int callId, final String remoteContact, final String sas) {
		handler.post(() -> {
			if (sas != null) {
				sasOfCall.put(callId, sas);
			}
			update(callId, 2, true, registeredAccId, remoteContact);
		});
	}

	@Override
	public void onCallState(final int callId, final int state, int code, String reason) {
		// Read when the callback arrives. These values are used only if the call is new, i.e. the
		// outgoing call set by setOutgoing.
		final int accId = outAccId;
		final String number = outNumber;
		handler.post(() -> update(callId, state, false, accId, number));
	}

	/** Applies a call state; an unknown call is a new one (accId, contact and incoming apply to it only). */
	private void update(int callId, int state, boolean incoming, int accId, String contact) {
		SipCallSession call = null;
		boolean up = false, isNew = false;
		synchronized (service.calls) {
			for (SipCallSession c : service.calls) {
				if (c.callId == callId) {
					call = c;
				}
			}
			if (call == null) {
				// An end state for an unknown call creates no session.
				if (state == 0 || state == 6) {
					return;
				}
				// Ended calls are dropped only when a new call starts.
				for (Iterator<SipCallSession> it = service.calls.iterator(); it.hasNext();) {
					if (it.next().isAfterEnded()) {
						it.remove();
					}
				}
				call = new SipCallSession();
				call.callId = callId;
				call.accId = accId;
				call.remoteContact = contact;
				call.incoming = incoming;
				service.calls.add(call);
				isNew = true;
			}
			call.callState = state;
			// Set once, at the first confirmation; later confirmed states keep the start time.
			if (state == 5 && call.callStart == 0) {
				call.callStart = SystemClock.elapsedRealtime();
			}
			for (SipCallSession c : service.calls) {
				// up stays true while any call has not ended.
				up |= !c.isAfterEnded();
			}
		}
		// The in-call screen opens only for a new call, after the lock is released.
		if (isNew) {
			incoming_call = incoming;
			Intent intent = new Intent(service, InCallActivity22.class);
			intent.putExtra("call_info", new SipCallSession(call));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);
		}
		try {
			// A one-byte file holds 1 while any call is not ended and 0 otherwise. Write failures
			// are ignored.
			FileOutputStream fos = service.openFileOutput("abc.txt", Context.MODE_PRIVATE);
			fos.write(up ? 1 : 0);
			fos.close();
		} catch (Exception e) {
		}
		service.broadcast("CALL_CHANGED", call, null);
		// The SAS is sent once, at confirmation, and removed. A call that never confirms keeps its
		// entry.
		if (state == 5 && sasOfCall.containsKey(callId)) {
			service.broadcast("SHOW_SAS", call, sasOfCall.remove(callId));
		}
	}
}
