/*
 * Holds the latest Location written from MyLocation's callbacks. Every accessor is synchronized,
 * so a fix stored on one thread is seen by readers on another.
 */
package com.syrelio.snap.map;

import android.location.Location;

/**
 * The latest location fix. Latitude and longitude read 0 until a fix has been stored.
 */
public class LocationResult {

	private Location location;

	public synchronized void setLocation(Location location) {
		this.location = location;
	}

	public synchronized double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public synchronized double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}
}
