/*
 * Gives typed access to the default SharedPreferences. A missing string reads as the empty string
 * or the given default, and a missing boolean reads as false or the given default. Each setter
 * commits synchronously, so the value is written before it returns, and the calling thread waits
 * for the write.
 */
package com.galveto.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in the default shared preferences.
 */
public class PreferencesProviderWrapper {
	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getPreferenceStringValue(String key) {
		return getPreferenceStringValue(key, "");
	}

	public String getPreferenceStringValue(String key, String defaultValue) {
		// A key stored with another type makes getString throw ClassCastException.
		return prefs.getString(key, defaultValue);
	}

	public void setPreferenceStringValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public boolean getPreferenceBooleanValue(String key) {
		return getPreferenceBooleanValue(key, false);
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
}
