// Stand-in for Google Maps v1 (com.google.android.maps), kept in stubs/: no registry serves the
// device library, so this plain version lets the app's code run under Robolectric.
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity that hosts a MapView.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
