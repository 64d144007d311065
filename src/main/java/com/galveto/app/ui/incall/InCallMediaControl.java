/*
 * Builds its layout in code: a label and a seek bar whose maximum and starting position are the
 * voice-call stream's maximum and current volume. Only moves made by the user are written back to
 * that stream, and they are written with flags 0, so no system volume panel or sound appears.
 */
package com.galveto.app.ui.incall;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** Screen to set the call volume. */
public class InCallMediaControl extends Activity implements SeekBar.OnSeekBarChangeListener {
	private AudioManager audioManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 32, 32, 32);
		TextView label = new TextView(this);
		label.setText("Call volume");
		SeekBar volume = new SeekBar(this);
		volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		volume.setOnSeekBarChangeListener(this);
		layout.addView(label);
		layout.addView(volume);
		setContentView(layout);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is false for the setProgress call in onCreate, so opening the screen never
		// changes the volume.
		if (fromUser) {
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
