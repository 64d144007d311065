/*
 * Lists the broadcast receivers that answer ACTION_HANDLE_CALL, each with its label, and maps a
 * handler key to a negative account id.
 */
package com.galveto.app.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the call handler receivers and gives each one a stable account id (<= -2).
 */
public class CallHandlerPlugin {
	public static final String ACTION_HANDLE_CALL = "com.galveto.app.phone.action.HANDLE_CALL";

	public static Map<String, String> getAvailableCallHandlers(Context context) {
		Map<String, String> handlers = new HashMap<String, String>();
		PackageManager pm = context.getPackageManager();
		for (ResolveInfo ri : pm.queryBroadcastReceivers(new Intent(ACTION_HANDLE_CALL), 0)) {
			ComponentName cmp = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			// The key is the flattened component name, which is unique per receiver, so each
			// receiver gets one entry.
			handlers.put(cmp.flattenToString(), ri.loadLabel(pm).toString());
		}
		return handlers;
	}

	public static long getAccountIdForCallHandler(Context context, String handler) {
		// Masking the hash to 31 bits makes it 0 or more, so ids run from -2 down to -2149483649.
		// For example, a hash of -1 masks to 2147483647. Names with equal hashes share an id.
		return -2L - (handler.hashCode() & 0x7fffffffL);
	}
}
