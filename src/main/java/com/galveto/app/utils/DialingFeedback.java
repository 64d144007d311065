/*
 * Owns at most one ToneGenerator between resume and pause. resume creates it at volume 80, on the
 * voice-call stream during a call and on the DTMF stream otherwise. pause releases it, and
 * giveFeedback plays a 150 ms tone only while one exists.
 */
package com.galveto.app.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** Short tones played when keypad digits are sent. */
public class DialingFeedback {
	private final boolean inCall;
	private ToneGenerator toneGenerator;

	public DialingFeedback(Context context, boolean inCall) {
		this.inCall = inCall;
	}

	public void resume() {
		if (toneGenerator == null) {
			try {
				toneGenerator = new ToneGenerator(inCall ? AudioManager.STREAM_VOICE_CALL
						: AudioManager.STREAM_DTMF, 80);
			} catch (RuntimeException e) {
				Log.e("DialingFeedback", "No tone generator", e);
			}
		}
	}

	public void pause() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	public void giveFeedback(int tone) {
		if (toneGenerator != null) {
			toneGenerator.startTone(tone, 150);
		}
	}
}
