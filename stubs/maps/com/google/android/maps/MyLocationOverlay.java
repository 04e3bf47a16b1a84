// Stand-in for Google Maps v1 (com.google.android.maps), kept in stubs/: no registry serves the
// device library, so this plain version lets the app's code run under Robolectric.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the phone's location through LocationManager and draws it as a dot.
 */
public class MyLocationOverlay extends Overlay {
	private final Context mContext;
	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile GeoPoint mMyLocation;

	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setFix(location);
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
		mMapView = mapView;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mPaint.setColor(0xFF1E88E5);
	}

	/**
	 * Starts with the newest last known fix of the enabled providers, then listens to each of
	 * them. Returns false when no provider could be used.
	 */
	public boolean enableMyLocation() {
		List<String> providers = mLocationManager.getProviders(true);
		Location last = null;
		boolean enabled = false;
		for (String provider : providers) {
			try {
				Location location = mLocationManager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
				mLocationManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
				enabled = true;
			} catch (SecurityException e) {
				// The provider needs a permission that the app lacks.
			}
		}
		if (last != null) {
			setFix(last);
		}
		return enabled;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(mListener);
	}

	/**
	 * The last fix, or null before the first.
	 */
	public GeoPoint getMyLocation() {
		return mMyLocation;
	}

	/**
	 * Runs the runnable on the main thread now when there is a fix and returns true; else keeps
	 * it for the first fix and returns false.
	 */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (mMyLocation != null) {
			mHandler.post(runnable);
			return true;
		}
		mFirstFixRunnables.add(runnable);
		return false;
	}

	private synchronized void setFix(Location location) {
		mMyLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
		for (Runnable runnable : mFirstFixRunnables) {
			mHandler.post(runnable);
		}
		mFirstFixRunnables.clear();
		mMapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint location = mMyLocation;
		if (shadow || location == null) {
			return;
		}
		Point pt = mapView.toPixels(location, null);
		// Draws only a plain dot with a radius of six density-independent pixels, whereas the
		// library's overlay draws its location marker drawable and a circle showing the accuracy
		// of the fix.
		canvas.drawCircle(pt.x, pt.y, 6 * mContext.getResources().getDisplayMetrics().density, mPaint);
	}
}
