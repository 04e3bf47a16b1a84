// Stand-in for Google Maps v1 (com.google.android.maps), kept in stubs/: no registry serves the
// device library, so this plain version lets the app's code run under Robolectric.
package com.google.android.maps;

/**
 * Moves and zooms one MapView. There is no animation: animateTo moves the centre at once.
 */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Sets the zoom level, clamped to 1..getMaxZoomLevel(), and returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoomLevel(zoomLevel);
	}

	public void animateTo(GeoPoint point) {
		mMapView.setMapCenter(point);
	}
}
