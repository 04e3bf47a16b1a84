// Stand-in for Google Maps v1 (com.google.android.maps), kept in stubs/: no registry serves the
// device library, so this plain version lets the app's code run under Robolectric.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * A layer drawn over the map that may take taps.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
