/*
 * Starts hidden, as a centered column with two buttons over a nearly opaque black background. show
 * and hide only toggle visibility. A button press goes to the listener as choice 0 or 1, and the
 * press is ignored when no listener is set.
 */
package com.galveto.app.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Overlay that covers the in-call screen, with unlock (0) and end call (1) choices. */
public class ScreenLocker extends LinearLayout implements View.OnClickListener {
	private Activity activity;
	private IOnLeftRightChoice listener;
	private final Button unlock, endCall;

	public ScreenLocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xEE000000);
		// Being clickable, the overlay consumes taps on its background while shown, so they do not
		// fall through to the views beneath it.
		setClickable(true);
		unlock = new Button(context);
		unlock.setText("Unlock");
		endCall = new Button(context);
		endCall.setText("End call");
		unlock.setOnClickListener(this);
		endCall.setOnClickListener(this);
		addView(unlock);
		addView(endCall);
		setVisibility(GONE);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setOnLeftRightListener(IOnLeftRightChoice listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onLeftRightChoice(v == unlock ? 0 : 1);
		}
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
