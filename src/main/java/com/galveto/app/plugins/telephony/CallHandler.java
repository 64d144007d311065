package com.galveto.app.plugins.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Telephony call handler: places the number it receives as a GSM call.
 */
public class CallHandler extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		// The number comes from EXTRA_PHONE_NUMBER. ACTION_CALL dials without asking and needs the
		// CALL_PHONE permission.
		Intent call = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		// A receiver's context has no task of its own, so the activity needs a new one.
		call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(call);
	}
}
