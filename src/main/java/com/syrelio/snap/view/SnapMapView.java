/*
 * Map view that shows workplace markers fetched from a server for the visible area and broadcasts
 * the address of the map centre. Each finger lift starts a geocoding thread for the centre. When
 * the map is within five levels of maximum zoom, the lift also queues a marker fetch on a
 * five-thread pool, provided the centre moved far enough since the last fetch. Fetch tasks parse
 * the JSON reply and add unseen locations both to location_list and to the overlay.
 * getNearbyWorkplaceLocations filters that list to the visible rectangle and sorts it by distance.
 * location_list is shared by the pool threads and the caller's thread and is guarded by its own
 * lock.
 */
package com.syrelio.snap.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.syrelio.snap.R;
import com.syrelio.snap.datatype.WorkplaceLocation;
import com.syrelio.snap.datatype.WorkplaceLocationOverlayItem;
import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.helper.MapHelper;
import com.syrelio.snap.map.BalloonItemizedOverlay;
import com.syrelio.snap.map.BalloonOverlayView;
import com.syrelio.snap.map.MyItemizedOverlay;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnapMapView extends MapView {
	private static final String TAG = "SnapMapView";
	public static final String PERMISSION_MAP_UPDATE_CENTER = "com.syrelio.snap.PERMISSION_MAP_UPDATE_CENTER";
	public static final String ACTION_UPDATE_CENTER_LOCATION = "update_center";
	public static final String CENTER_LOCATION = "center_location";
	
	/**
	 * A pan shorter than this, measured by MapHelper.distanceBetweenGeoPoints from the last
	 * queried centre, triggers no new fetch.
	 */
	private static final float MINIMUM_DISTANCE_TO_QUERY = 100;
	/**
	 * Upper bound on concurrent fetches; further requests wait in the pool's queue.
	 */
	private static final int MAX_THREAD_NUMBER = 5;
	
	private Context context;
	private Geocoder geocoder;
	private MyItemizedOverlay workplaceItemizedOverlay;
	/**
	 * Every location received so far, across all fetches; this class only ever adds to it, and ids
	 * are checked before adding.
	 */
	private List<WorkplaceLocation> location_list;
	/**
	 * Replaced by a new list on each getNearbyWorkplaceLocations call, so a list handed out
	 * earlier is not refilled.
	 */
	private List<WorkplaceLocation> nearby_workplace_locations = new ArrayList<WorkplaceLocation>();
	private GetMapCenterThread getCenterLocationThread;
	private GetWorkplaceLocationsThread getWorkplacesThread;
	private ExecutorService getWorkplacesThreadPool;
	/**
	 * Centre of the last queued fetch. Null means the next qualifying touch fetches regardless of
	 * distance, and a failed fetch resets it to null.
	 */
	private GeoPoint center_to_query;
	/**
	 * The view's own overlay list: adding or removing workplaceItemizedOverlay is what shows or
	 * hides the markers, as isShowingWorkplaces checks.
	 */
	List<Overlay> mapOverlays;

	public SnapMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SnapMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init (Context context) {
		this.context = context;
		geocoder = new Geocoder(context);
		Drawable drawable = context.getResources().getDrawable(R.drawable.map_marker);
		workplaceItemizedOverlay = new MyItemizedOverlay(drawable, this);
		mapOverlays = getOverlays();
		// The overlay is added at start, so markers show until a lift at low zoom removes them.
		mapOverlays.add(workplaceItemizedOverlay);
		// The synchronized wrapper locks single calls on itself; loops over it take that same
		// object as their lock, so they exclude additions from the fetch threads.
		location_list = Collections.synchronizedList(new ArrayList<WorkplaceLocation>());
		getWorkplacesThreadPool = Executors.newFixedThreadPool(MAX_THREAD_NUMBER);
	}
	
	public WorkplaceLocationOverlayItem getFocussedWorkplaceOverlayItem () {
		return (WorkplaceLocationOverlayItem) workplaceItemizedOverlay.getCurrentFocussedItem();
	}
	
	public MyItemizedOverlay getWorkplaceItemizedOverlay () {
		return workplaceItemizedOverlay;
	}
	
	public void forgetSelectedWorkplace () {
		workplaceItemizedOverlay.forgetSelectedItem();
	}
	
	public void setOnItemClickedListener(BalloonItemizedOverlay.OnItemClickedListener onItemClickedListener) {
		workplaceItemizedOverlay.setOnItemClickedListener(onItemClickedListener);
	}

	public void setOnItemSelectedListener(BalloonOverlayView.OnItemSelectedListener onItemSelectedListener) {
		workplaceItemizedOverlay.setOnItemSelectedListener(onItemSelectedListener);
	}
	
	/**
	 * Get all the marker locations within the boundary of the map.
	 * Sort them by increasing distance
	 * 
	 * @return list of sorted workplace locations 
	 */
	public synchronized List<WorkplaceLocation> getNearbyWorkplaceLocations () {
		final GeoPoint center = getMapCenter();
		nearby_workplace_locations = new ArrayList<WorkplaceLocation>();
		synchronized (location_list) {
			for (int i=0; i<location_list.size(); i++) {
				WorkplaceLocation location = location_list.get(i);
				// Rectangle test in degrees: a location is kept if both of its offsets from the
				// centre are within half the visible span. For example, centre latitude 48.0 with
				// a span of 0.02 keeps latitudes 47.99 through 48.01.
				if (Math.abs(location.getLatitude() - MapHelper.toDeg(center.getLatitudeE6())) <= MapHelper.toDeg(getLatitudeSpan()) / 2
					&& Math.abs(location.getLongitude() - MapHelper.toDeg(center.getLongitudeE6())) <= MapHelper.toDeg(getLongitudeSpan()) / 2) {
					nearby_workplace_locations.add(location);
				}
			}
		}
			
		// Location.distanceBetween puts the distance in metres into the first result element; both
		// distances are recomputed on every comparison.
		Collections.sort(nearby_workplace_locations, new Comparator<WorkplaceLocation>() {

			@Override
			public int compare(WorkplaceLocation object1,
					WorkplaceLocation object2) {
				try {
					float[] result = new float[5];
					Location.distanceBetween(MapHelper.toDeg(center.getLatitudeE6()), MapHelper.toDeg(center.getLongitudeE6()), object1.getLatitude(), object1.getLongitude(), result);
					float distance1 = result[0];
		
					result = new float[5];
					Location.distanceBetween(MapHelper.toDeg(center.getLatitudeE6()), MapHelper.toDeg(center.getLongitudeE6()), object2.getLatitude(), object2.getLongitude(), result);
					float distance2 = result[0];
					
					return Float.compare(distance1, distance2);
				}
				catch (Exception e) {}
				return 0;
			}
		});
		return nearby_workplace_locations;
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// All work happens when the finger lifts, after the pan or zoom has set the new centre.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint center = getMapCenter();
			
			// Touches keep at most one geocoding thread running; a lift while it is still alive
			// starts none, so that lift's centre is not geocoded.
			if (getCenterLocationThread == null || !getCenterLocationThread.isAlive()) {			
				getCenterLocationThread = new GetMapCenterThread();
				getCenterLocationThread.start();
			}
			
			// Markers are shown and fetched only near maximum zoom. For example, with a maximum of
			// 21, levels 16 to 21 qualify and level 15 or below hides the overlay.
			if (getZoomLevel() >= getMaxZoomLevel() - 5) {
				if (!isShowingWorkplaces()) {
					mapOverlays.add(workplaceItemizedOverlay);
				}
				boolean force_query = false;
				try {
					// Fetches when no centre has been queried yet or the centre has moved beyond
					// the threshold; if the distance helper throws, it fetches anyway.
					if (center_to_query == null || MapHelper.distanceBetweenGeoPoints(center_to_query, center) > MINIMUM_DISTANCE_TO_QUERY) {	
						center_to_query = center;
						force_query = true;
					}
				}
				catch (Exception e) {
					force_query = true;
					center_to_query = center;
				}
				if (force_query) {
					showWorkplacesNearbyOnMap(MapHelper.toDeg(center_to_query.getLatitudeE6()), MapHelper.toDeg(center_to_query.getLongitudeE6()));
				}
			}
			else if (isShowingWorkplaces ()) {
				mapOverlays.remove(workplaceItemizedOverlay);
			}
		}
		// A move carrying batched history points means the map is being dragged, and the selected
		// marker is then cleared.
		if (event.getAction() == MotionEvent.ACTION_MOVE && event.getHistorySize() > 0) {
			forgetSelectedWorkplace();
		}
		// The event is always passed on, so the map's own panning and zooming still happen.
		return super.onTouchEvent(event);
	}
	
	public void updateCenterAddress (double latitude, double longitude) {
		// Starts a new thread on every call, independent of the touch-started one.
		new GetMapCenterThread(latitude, longitude).start();
	}
	
	public void showWorkplacesNearbyOnMap () {
		// The task reads the map centre when it is constructed, here on the calling thread, not
		// when the pool runs it.
		getWorkplacesThreadPool.execute(new GetWorkplaceLocationsThread());
	}
	
	public void showWorkplacesNearbyOnMap (double latitude, double longitude) {
		getWorkplacesThreadPool.execute(new GetWorkplaceLocationsThread(latitude, longitude));
	}

	/**
	 * The view leaves its window when its screen is destroyed: the fetch threads end with it.
	 */
	@Override
	protected void onDetachedFromWindow () {
		super.onDetachedFromWindow();
		// After shutdown the pool rejects new tasks, so a later touch fetch or
		// showWorkplacesNearbyOnMap on this view throws RejectedExecutionException; fetches
		// already queued or running still complete.
		getWorkplacesThreadPool.shutdown();
	}

	public boolean isShowingWorkplaces () {
		return mapOverlays.contains(workplaceItemizedOverlay);
	}

	/**
	 * Geocodes one point and broadcasts the result. It first broadcasts an empty string, then, if
	 * the geocoder finds an address, broadcasts its first line with the postal code appended.
	 */
	private class GetMapCenterThread extends Thread {		
		double latitude;
		double longitude;
		
		public GetMapCenterThread () {
			GeoPoint gp = getMapCenter();
			// E6 values are millionths of a degree: 48123456 becomes 48.123456.
			latitude = gp.getLatitudeE6() / 1e6;
			longitude = gp.getLongitudeE6() / 1e6;
		}
		
		public GetMapCenterThread (double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		public void run() {
			broadcastCenterLocation("");
			try {
				List<Address> mList = geocoder.getFromLocation(latitude, longitude, 1);
				if (mList != null && mList.size() >= 1) {
					Address address = mList.get(0);
					String center_address = address.getAddressLine(0);
					String postal_code = address.getPostalCode();
					// A line L with code P gives "L, P"; a missing line gives P alone, and with
					// neither present only the empty broadcast was sent.
					if (postal_code != null) {
						if (center_address != null) {
							center_address += ", " + postal_code;
						}
						else {
							center_address = postal_code;
						}
					}
					if (center_address != null) {
						broadcastCenterLocation(center_address);
					}
				}
			} catch (IOException e) {
				// A geocoder I/O failure leaves only the empty broadcast.
				return;
			}		
		}
		
		private void broadcastCenterLocation (String address) {
			Intent intent = new Intent();
			intent.setAction(ACTION_UPDATE_CENTER_LOCATION);
			intent.putExtra(CENTER_LOCATION, address);
			// Only receivers holding PERMISSION_MAP_UPDATE_CENTER get this broadcast.
			context.sendBroadcast(intent, PERMISSION_MAP_UPDATE_CENTER);
		}
	}
	
	/**
	 * Pool task that requests the locations around one point and merges the reply into
	 * location_list and the overlay.
	 */
	private class GetWorkplaceLocationsThread implements Runnable {
		static final String LAT_PARAM = "latitude";
		static final String LONG_PARAM = "longitude";
		static final String RADIUS_PARAM = "squareRadius";
		
		private double latitude, longitude;
		
		public GetWorkplaceLocationsThread () {
			GeoPoint gp = getMapCenter();
			latitude = gp.getLatitudeE6() / 1e6;
			longitude = gp.getLongitudeE6() / 1e6;
		}
		
		public GetWorkplaceLocationsThread (double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		@Override
		public void run() {
			// The radius is half the smaller visible span in degrees; spans of 0.04 by 0.06 give
			// 0.02. The spans are read when the pool runs the task, not when it was queued.
			double lat_span = MapHelper.toDeg(getLatitudeSpan());
			double long_span = MapHelper.toDeg(getLongitudeSpan());
			double radius = Math.min(lat_span / 2, long_span / 2);
			
			// Parameters are appended as plain decimals, for example
			// latitude=48.1&longitude=11.5&squareRadius=0.02.
			String request = HttpHelper.GET_LOCATIONS_REQUEST + "?" + LAT_PARAM
					+ "=" + latitude + "&" + LONG_PARAM + "=" + longitude
					+ "&" + RADIUS_PARAM + "=" + radius;

			StringBuilder sb = new StringBuilder();
			InputStream instream = null;
			try {
				URL u = new URL(request);
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				instream = conn.getInputStream();
				int b;
				// The reply is read one byte at a time, and each byte becomes one char.
				while ((b = instream.read()) != -1) {
					sb.append((char) b);
				}
				String response = sb.toString();
				// One response at a time: two for overlapping areas would otherwise both miss an id
				// and both add it.
				synchronized (location_list) {
					updateWorkplaceLocationList(response);
				}
			} catch (Exception e) {
				// no markers came for this centre: the next touch queries again
				center_to_query = null;
			} finally {
				if (instream != null) {
					try {
						instream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Each reply element whose id is not yet in location_list gets a marker at once and is
		 * collected; the collected locations are appended to location_list together at the end.
		 * Two entries with the same id in one reply are both added, since only location_list is
		 * searched. A parse error is thrown to run, which then clears center_to_query.
		 */
		private void updateWorkplaceLocationList(String response) throws Exception {
            List<WorkplaceLocation> mList = new ArrayList<WorkplaceLocation>();
			JSONArray workplace_array = new JSONArray(response);
			for (int i=0; i<workplace_array.length(); i++) {
				JSONObject mData = workplace_array.optJSONObject(i);
				WorkplaceLocation mLocation = new WorkplaceLocation(mData);
				boolean matched = false;
				synchronized (location_list) {
	                for (int j=0; j<location_list.size(); j++) {
	                	if (location_list.get(j).getId() == mLocation.getId()) {
	                		matched = true;
	                		break;
	                	}
	                }
				}
                if (!matched) {
                	mList.add(mLocation);                                   		
            		workplaceItemizedOverlay.addOverlay(new WorkplaceLocationOverlayItem(mLocation));
                }
			}
            // This lock is already held by run's enclosing block; Java locks are reentrant, so
            // taking it again here does not block.
            synchronized (location_list) {
            	location_list.addAll(mList);
            }
		}
	}
}
