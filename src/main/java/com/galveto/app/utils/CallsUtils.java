/*
 * Maps call state codes 1 to 6 to fixed English words. Any other code gives an empty string, which
 * leaves the status line blank.
 */
package com.galveto.app.utils;

import android.content.Context;

import com.galveto.app.api.SipCallSession;

/** Wording of call states for the in-call screen. */
public class CallsUtils {
	public static String getStringCallState(SipCallSession call, Context context) {
		switch (call.getCallState()) {
		case 1:
			return "Calling";
		case 2:
			return "Incoming";
		case 3:
			return "Ringing";
		case 4:
			return "Connecting";
		case 5:
			return "Connected";
		case 6:
			return "Disconnected";
		default:
			return "";
		}
	}
}
