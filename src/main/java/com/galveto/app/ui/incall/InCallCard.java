/*
 * Shows one call's buttons and writes that call into the static views of InCallActivity22.
 * setCallState stores the call, copies its state into the static state and is_call_connected
 * fields, and shows answer only for an incoming call that is not yet confirmed, and hang up until
 * the call has ended. It also drives the shared elapsed timer: the timer is based on the call
 * start and started at state 5 (Connected), and stopped once the call has ended. Clicks report the
 * last call that was set.
 */
package com.galveto.app.ui.incall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galveto.app.api.SipCallSession;
import com.galveto.app.api.SipUri;
import com.galveto.app.ui.InCallActivity22;
import com.galveto.app.utils.CallsUtils;

/** One call of the in-call screen: fills the screen's number, state and timer, and offers answer (2) and hang up (3). */
public class InCallCard extends LinearLayout implements View.OnClickListener {
	public static int state;
	public static boolean is_call_connected;
	public static boolean is_call_in_background;

	private SipCallSession call;
	private IOnCallActionTrigger listener;
	private final Button answer, hangup;

	public InCallCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		answer = new Button(context);
		answer.setText("Answer");
		answer.setBackgroundColor(0xFF2EA84A);
		hangup = new Button(context);
		hangup.setText("Hang up");
		hangup.setBackgroundColor(0xFFD9322E);
		// Width 0 with weight 1 splits the row into two equal halves.
		LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(8, 8, 8, 8);
		addView(answer, lp);
		addView(hangup, lp);
		answer.setOnClickListener(this);
		hangup.setOnClickListener(this);
	}

	public void setOnTriggerListener(IOnCallActionTrigger listener) {
		this.listener = listener;
	}

	public void setCallState(SipCallSession call) {
		this.call = call;
		// A null call is stored, so a later click reports null, while the buttons and the shared
		// views keep their last values.
		if (call == null) {
			return;
		}
		state = call.getCallState();
		is_call_connected = state == 5;
		answer.setVisibility(call.isIncoming() && call.isBeforeConfirmed() ? VISIBLE : GONE);
		hangup.setVisibility(call.isAfterEnded() ? GONE : VISIBLE);
		InCallActivity22.txt_callnumber.setText(SipUri.getDisplayedSimpleContact(call.getRemoteContact()));
		InCallActivity22.txt_callstatus.setText(CallsUtils.getStringCallState(call, getContext()));
		if (state == 5) {
			InCallActivity22.elapsedTimer.setBase(call.getCallStart());
			InCallActivity22.elapsedTimer.start();
		} else if (call.isAfterEnded()) {
			InCallActivity22.elapsedTimer.stop();
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// hangup is the only other child with this listener, so any view that is not answer
			// counts as hang up.
			listener.onTrigger(v == answer ? 2 : 3, call);
		}
	}
}
