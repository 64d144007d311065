/*
 * Loads the resources of the package whose name is stored in selected_theme. An empty name or a
 * package that is not installed both give null, so callers must check for null.
 */
package com.galveto.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/** The resources of the theme package named by the selected_theme preference, if any. */
public class Theme {
	public final Resources resources;

	private Theme(Resources resources) {
		this.resources = resources;
	}

	public static Theme getCurrentTheme(Context context) {
		String pkg = new PreferencesProviderWrapper(context).getPreferenceStringValue("selected_theme");
		if (pkg.length() == 0) {
			return null;
		}
		try {
			return new Theme(context.getPackageManager().getResourcesForApplication(pkg));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
