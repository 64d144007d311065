/*
 * Sets up one keypad button: its label, its key code tag, its click listener and its left padding.
 */
package com.galveto.app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

/** Sets up the keypad buttons. */
public class DialerUtils {
	public static void setDialerTextButton(Activity activity, int id, String digit, String letters,
			int keyCode, View.OnClickListener listener, float paddingLeft) {
		Button b = activity.findViewById(id);
		// Digit "2" with letters "ABC" shows two lines, "2\nABC"; empty letters show the digit
		// alone.
		b.setText(letters.length() > 0 ? digit + "\n" + letters : digit);
		// The shared listener can read the key code from the tag to tell buttons apart.
		b.setTag(keyCode);
		b.setOnClickListener(listener);
		b.setPadding((int) paddingLeft, b.getPaddingTop(), b.getPaddingRight(), b.getPaddingBottom());
	}
}
