package com.galveto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galveto.app.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host would: Splash first, then each activity that the app starts, with its
 * intent, printing each screen's texts; ends when nothing new starts for a few seconds.
 * Run: mvn test -Dtest=Start [-Dopxmllink=http://host:port/]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String link = System.getProperty("opxmllink");
		if (link != null) {
			// Splash's first run stores this link with the method and keys
			Splash.userSettings_httpLink = link;
		}
		// Launched with a plain intent for Splash, as the launcher would.
		Activity screen = TestSupport.launch(Splash.class, null);
		String shown = "";
		long quiet = System.currentTimeMillis();
		// Runs until 6 s pass with no new activity started. Each start resets the clock.
		while (System.currentTimeMillis() - quiet < 6000) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				// The newest activity becomes the printed screen. Earlier ones stay launched.
				screen = TestSupport.launch(next);
				quiet = System.currentTimeMillis();
			}
			StringBuilder texts = new StringBuilder(screen.getClass().getSimpleName() + ":");
			collect(screen.getWindow().getDecorView(), texts);
			// Only the latest dialog counts, and only while it is showing.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				collect(dialog.getWindow().getDecorView(), texts.append(" | dialog:"));
			}
			// Prints only on change, so the 50 ms poll gives one line per screen change.
			if (!texts.toString().equals(shown)) {
				shown = texts.toString();
				System.out.println(shown);
			}
			Thread.sleep(50);
		}
	}

	private static void collect(View view, StringBuilder texts) {
		// Hidden views and all their children add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
