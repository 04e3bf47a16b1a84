package com.syrelio.snap.helper;

import android.location.Address;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.syrelio.snap.datatype.WorkplaceLocation;
import com.syrelio.snap.map.LocationResult;

/**
 * 
 * Contains utility methods to help with Maps
 * 
 */
public class MapHelper {

	/**
	 * One shared instance for the whole process; every caller gets the same object.
	 */
	public static final LocationResult currentLocation = new LocationResult();

	/**
	 * 
	 * Converts double value to integer microdegrees.
	 * 
	 * @param val
	 *            A latitude or longitude
	 * @return An integer (E6) coordinate
	 */
	public static int toMicroDeg(double val) {
		// Truncates toward zero: 1.2345678 becomes 1234567, and -0.0000009 becomes 0.
		return (int) (val * 1E6);
	}

	/**
	 * 
	 * Converts integer microdegree value to double val.
	 * 
	 * @param valE6
	 *            Microdegrees
	 * @return Returns val microdegrees as double
	 */
	public static double toDeg(int valE6) {
		// Example: 1234567 gives 1.234567.
		return valE6 / 1E6;
	}

	/**
	 * Retrieves the display name (feature) of an address.
	 * 
	 * @param address
	 * @return The feature or display address line.
	 */
	public static String getDisplayName(Address address) {
		String str = address.getFeatureName();
		if (str == null) {
			str = address.getAddressLine(0);
		}
		return str;
	}

	/**
	 * Generates the workplace location data type from an Address object
	 * 
	 * @param address
	 */

	public static WorkplaceLocation getWorkplaceLocation(Address address) {
		double latitude = 0.0;
		double longitude = 0.0;
		try {
			latitude = address.getLatitude();
			longitude = address.getLongitude();
		} catch (Exception e) {
			latitude = 0.0;
		}
		WorkplaceLocation workplaceLocation = new WorkplaceLocation(latitude, longitude);
		String address_str = address.getAddressLine(0);
		workplaceLocation.setAddress(address_str);
		return workplaceLocation;
	}

	/**
	 * The result has no address set, unlike the Address overload.
	 */
	public static WorkplaceLocation getWorkplaceLocation(GeoPoint gp) {
		return new WorkplaceLocation(toDeg(gp.getLatitudeE6()), toDeg(gp.getLongitudeE6()));
	}

	public static float distanceBetweenGeoPoints(GeoPoint gp1, GeoPoint gp2) throws Exception {
		float[] results = new float[10];
		Location.distanceBetween(toDeg(gp1.getLatitudeE6()), toDeg(gp1.getLongitudeE6()),
				toDeg(gp2.getLatitudeE6()), toDeg(gp2.getLongitudeE6()), results);
		// Location.distanceBetween writes the distance in metres to results[0]; later slots
		// hold bearings.
		return results[0];
	}

}
