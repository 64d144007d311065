package com.galveto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galveto.app.api.SipProfile;
import com.galveto.app.pjsip.UAStateReceiver;
import com.galveto.app.ui.HomeSIP;
import com.galveto.app.ui.Splash;
import com.galveto.app.ui.incall.InCallCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import operator.OperatorServer;

/**
 * The host's part in tests: the operator stand-in beside the app, and the activities that the app
 * starts, launched with their intents.
 */
public class TestSupport {
	/**
	 * Controllers in launch order, with index 0 the oldest activity.
	 */
	private static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
	private static Application owner;

	/** Starts the operator stand-in, with the app's static state as a new process has it. */
	public static OperatorServer startOperator() throws Exception {
		// Static fields can carry over from an earlier test in the same run, so they are reset
		// before each operator starts.
		HomeSIP.service = null;
		UAStateReceiver.incoming_call = false;
		InCallCard.state = 0;
		InCallCard.is_call_connected = false;
		OperatorServer operator = new OperatorServer(Paths.get("stubs/operator/accounts.txt"));
		operator.start(0, 0);
		// Splash's first run stores this link with the method and keys
		Splash.userSettings_httpLink = operator.url();
		return operator;
	}

	/** Destroys the activities still up (which unbinds and so stops the SIP service), then the operator. */
	public static void stop(OperatorServer operator) {
		// Destroys newest first, so each activity goes before the one that started it.
		destroyFrom(0);
		launched.clear();
		// Runs the work posted by those destroys before the operator stops.
		shadowOf(Looper.getMainLooper()).idle();
		operator.stop();
	}

	/** Stores account row 1 for that user through the provider, as Login does. */
	public static void storeAccount(String user, String password, String regUri) {
		SipProfile account = new SipProfile();
		account.display_name = user;
		account.username = user;
		account.data = password;
		account.reg_uri = regUri;
		RuntimeEnvironment.getApplication().getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
	}

	/** Stores account 1 for that user and starts the app, which re-provisions it and opens HomeSIP. */
	public static HomeSIP startWithAccount(String user, String password) throws Exception {
		storeAccount(user, password, "sip:unset");
		launch(Splash.class, null);
		return next(HomeSIP.class);
	}

	/** Whether the operator printed a message containing that part. */
	public static boolean got(OperatorServer operator, String part) {
		return operator.received().stream().anyMatch(line -> line.contains(part));
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Deadline of 15 000 ms. The condition is checked before the deadline, so a condition true
		// on the last pass still returns.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The 20 ms pause lets background threads progress between idles.
			Thread.sleep(20);
		}
	}

	/** Waits for the next activity that the app starts and launches it. */
	public static <T extends Activity> T next(Class<T> expected) throws Exception {
		Intent[] started = new Intent[1];
		// The one-slot array lets the lambda hand the found intent out.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return expected.cast(launch(started[0]));
	}

	/**
	 * Launches a started intent as the system would; with FLAG_ACTIVITY_CLEAR_TOP an instance of
	 * that activity still up is destroyed first, with those above it.
	 */
	public static Activity launch(Intent intent) throws Exception {
		// The intent must name an explicit component; its class is loaded by that name.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < launched.size(); i++) {
				// The oldest live instance of that class wins. It and every activity launched
				// after it are destroyed.
				if (launched.get(i).get().getClass() == type && !launched.get(i).get().isDestroyed()) {
					destroyFrom(i);
					break;
				}
			}
		}
		return launch(type, intent);
	}

	/** Destroys the activities launched from that index on, the newest first. */
	private static void destroyFrom(int first) {
		for (int i = launched.size() - 1; i >= first; i--) {
			if (!launched.get(i).get().isDestroyed()) {
				launched.get(i).pause().stop().destroy();
			}
		}
	}

	/** Launches the activity with the intent, or with a plain one for that class when null. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// A new application means a new test. Controllers from the previous test are dropped
		// without being destroyed.
		if (owner != RuntimeEnvironment.getApplication()) {
			launched.clear();
			owner = RuntimeEnvironment.getApplication();
		}
		ActivityController<T> controller = Robolectric.buildActivity(type,
				intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), type));
		launched.add(controller);
		// setup takes the activity through create, start, post-create, resume and visible.
		return controller.setup().get();
	}
}
