package com.galveto.app;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: these shadows let the real framework run the tabs that
 * HomeSIP hosts, where Robolectric's own fakes never start a tab's activity.
 */
public class HostShadows {
	/** getParent() gives the real parent, as Settings_Tab needs inside HomeSIP. */
	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		@Implementation
		@Override
		protected Activity getParent() {
			// Reads the framework's mParent field, which the tab host sets when it starts the
			// child activity.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	/**
	 * Extends RealParentActivity, so subclasses also get the real parent lookup.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParentActivity {
	}

	/**
	 * Declaring this shadow replaces Robolectric's own for TabActivity.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/**
	 * No methods are implemented, so the framework's own TabHost code runs.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** SDK 35's ActivityThread.startActivityNow asks this with a null context. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandboxActivities {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// False keeps startActivityNow on its normal activity path.
			return false;
		}
	}
}
