// Stand-in for Google Maps v1 (com.google.android.maps), kept in stubs/: no registry serves the
// device library, so this plain version lets the app's code run under Robolectric.
package com.google.android.maps;

/**
 * One marker of an ItemizedOverlay: a point with a title and a snippet.
 */
public class OverlayItem {
	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
