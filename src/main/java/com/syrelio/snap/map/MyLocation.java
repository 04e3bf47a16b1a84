/*
 * Fills a LocationResult in two steps: an immediate guess from the providers' cached fixes, then
 * the first live fix delivered to one listener shared by all enabled providers. True from
 * getLocation only means updates were requested, not that a fix is present yet.
 */
package com.syrelio.snap.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * Asks the enabled location providers for one fix and stores it in a LocationResult. The newest
 * last known fix is stored at once; the first fresh fix from any provider replaces it and ends
 * the updates.
 */
public class MyLocation {

	/**
	 * Returns false when no provider is enabled.
	 */
	public boolean getLocation(Context context, final LocationResult result) {
		final LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = manager.getProviders(true);
		if (providers.isEmpty()) {
			return false;
		}

		Location last_known = null;
		for (String provider : providers) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (last_known == null || location.getTime() > last_known.getTime())) {
				last_known = location;
			}
		}
		if (last_known != null) {
			result.setLocation(last_known);
		}

		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				result.setLocation(location);
				// The same listener is registered with every provider, so removing it stops
				// updates from all of them after the first fix.
				manager.removeUpdates(this);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		for (String provider : providers) {
			// Zero time and zero distance ask for fixes as soon as possible. With no Looper
			// argument, callbacks arrive on the calling thread's Looper, so the call needs a
			// thread that has one.
			manager.requestLocationUpdates(provider, 0, 0, listener);
		}
		return true;
	}
}
