/*
 * Reads everything once, in the constructor: whether GPS or network location is enabled, and the
 * last known fix, with GPS preferred over network. The getters return 0.0 when there is no fix.
 * canGetLocation reflects only the providers' state, so it can be true while the position reads
 * 0.0.
 */
package com.galveto.app.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position, from the GPS fix or else the network fix.
 */
public class GetLocation {
	private static final String THIS_FILE = "GetLocation";
	private boolean canGetLocation = false;
	private Location location = null;

	public GetLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			canGetLocation = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			Log.e(THIS_FILE, "No permission for the location", e);
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return location == null ? 0.0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0.0 : location.getLongitude();
	}
}
