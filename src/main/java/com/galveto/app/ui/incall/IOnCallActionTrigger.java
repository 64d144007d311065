package com.galveto.app.ui.incall;

import com.galveto.app.api.SipCallSession;

/** Receives the actions asked for on a call (2 answer, 3 hang up, ...). */
public interface IOnCallActionTrigger {
	/**
	 * whichAction is 2 to answer or 3 to hang up, as InCallCard sends. call may be null.
	 */
	void onTrigger(int whichAction, SipCallSession call);
}
