/*
 * Reports whether the device has a telephony radio, counting a missing TelephonyManager as none.
 */
package com.galveto.app.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Device capability checks.
 */
public class Compatibility {
	public static boolean canMakeGSMCall(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
