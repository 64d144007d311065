/*
 * Decides when the in-call screen is blanked during a call. With a proximity sensor, startTracking
 * registers for readings, and each reading is judged near or far: near, while the director allows
 * it, acquires the screen-off wake lock when the device supports one and tells the director, and
 * anything else releases both. Without a sensor, a 10 s delay on the main-looper handler shows the
 * ScreenLocker overlay instead, and restartTimer hides it and starts the delay again. The
 * tracking, near, acquired and lockerPending flags are shared by both paths.
 */
package com.galveto.app.ui.incall;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.galveto.app.widgets.ScreenLocker;

/** Turns the screen off near the ear (proximity sensor), or shows the lock overlay after a delay when there is no sensor. */
public class CallProximityManager implements SensorEventListener {
	public interface ProximityDirector {
		boolean shouldActivateProximity();

		void onProximityTrackingChanged(boolean acquired);
	}

	private static final long LOCKER_DELAY = 10000;
	private final ProximityDirector director;
	private final ScreenLocker locker;
	private final SensorManager sensorManager;
	private final Sensor proximitySensor;
	private PowerManager.WakeLock proximityWakeLock;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * tracking stops a second startTracking from registering twice. near keeps the last reading,
	 * so updateProximitySensorMode can acquire without waiting for a new event. acquired pairs
	 * each true callback to the director with one false callback. lockerPending marks a posted
	 * showLocker.
	 */
	private boolean tracking, near, acquired, lockerPending;

	private final Runnable showLocker = new Runnable() {
		@Override
		public void run() {
			lockerPending = false;
			// The director is asked again when the delay ends, because the call may no longer want
			// the overlay by then.
			if (director.shouldActivateProximity()) {
				locker.show();
			}
		}
	};

	public CallProximityManager(Context context, ProximityDirector director, ScreenLocker locker) {
		this.director = director;
		this.locker = locker;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Without wake lock support, acquire still sets acquired and notifies the director, but no
		// lock is held.
		if (proximitySensor != null
				&& pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
					"galveto:proximity");
		}
	}

	public void startTracking() {
		if (tracking) {
			return;
		}
		tracking = true;
		if (proximitySensor != null) {
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			restartTimer();
		}
	}

	public void stopTracking() {
		tracking = false;
		if (proximitySensor != null) {
			sensorManager.unregisterListener(this);
		}
		handler.removeCallbacks(showLocker);
		lockerPending = false;
	}

	public void release(int flags) {
		// With no sensor the overlay is hidden even when nothing was acquired, so a release always
		// uncovers the screen.
		if (proximitySensor == null) {
			locker.hide();
		}
		if (acquired) {
			acquired = false;
			if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
				proximityWakeLock.release(flags);
			}
			director.onProximityTrackingChanged(false);
		}
	}

	/** Hides the overlay and starts its delay again (no sensor only). */
	public void restartTimer() {
		if (proximitySensor == null) {
			handler.removeCallbacks(showLocker);
			locker.hide();
			// Only a tracked call arms the delay; after stopTracking, this just hides the overlay.
			lockerPending = tracking;
			if (tracking) {
				handler.postDelayed(showLocker, LOCKER_DELAY);
			}
		}
	}

	public void updateProximitySensorMode() {
		if (!director.shouldActivateProximity()) {
			release(0);
		} else if (proximitySensor != null) {
			if (near) {
				acquire();
			}
		} else if (!lockerPending && locker.getVisibility() != View.VISIBLE) {
			restartTimer();
		}
	}

	private void acquire() {
		if (!acquired) {
			acquired = true;
			if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
				proximityWakeLock.acquire();
			}
			director.onProximityTrackingChanged(true);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float distance = event.values[0];
		// Example: a reading of 3 on a sensor with range 5 is near. A reading of 5 or 8 is far,
		// and so is any negative reading.
		near = distance >= 0 && distance < 5f && distance < proximitySensor.getMaximumRange();
		if (near && director.shouldActivateProximity()) {
			acquire();
		} else {
			release(0);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
