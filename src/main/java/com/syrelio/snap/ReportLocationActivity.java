/*
 * Runs the location step of a report flow, where the user picks a workplace on a map, from a list
 * of nearby workplaces, or by searching for an address, and then moves on to the description step.
 * On start it restores a stored location from shared preferences, using separate key sets for
 * trial and full mode, or centres on the device position; onPause writes the choice back. Two
 * fields carry the choice: saved_workplace_location holds the restored one and is cleared whenever
 * the user picks or moves to something new, and selected_workplace_location holds the new pick.
 * Geocoding runs in AsyncTasks that share one progress dialog field, a broadcast receiver fills
 * the address box with the map centre's address, and the orientation sensor turns a direction
 * view.
 */
package com.syrelio.snap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.syrelio.snap.datatype.WorkplaceLocation;
import com.syrelio.snap.datatype.WorkplaceLocationOverlayItem;
import com.syrelio.snap.helper.MapHelper;
import com.syrelio.snap.helper.Utils;
import com.syrelio.snap.map.BalloonItemizedOverlay;
import com.syrelio.snap.map.BalloonOverlayView;
import com.syrelio.snap.thread.FlurryTrackEventThread;
import com.syrelio.snap.view.DirectionView;
import com.syrelio.snap.view.SnapMapView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReportLocationActivity extends MapActivity {

	/**
	 * Both geocoder calls ask for this many results and use only the first one.
	 */
	private static final int MAX_RESULTS = 1;
	
	private static final double SING_LAT = 1.334375;
	private static final double SING_LONG = 103.819771;
	
	/**
	 * Corners in degrees of the rectangle passed to the name search, so geocoder results are
	 * limited to this area.
	 */
	private static final double SING_LOWER_LEFT_LAT = 1.199482;
	private static final double SING_LOWER_LEFT_LONG = 103.597641;
	private static final double SING_UPPER_RIGHT_LAT = 1.471320;
	private static final double SING_UPPER_RIGHT_LONG = 104.037781;

	/**
	 * Child indexes of vf_location; the receiver compares against MAPVIEW_PAGE so it only edits
	 * the text box while the map is showing.
	 */
	private static final int MAPVIEW_PAGE = 0;
	private static final int SEARCHVIEW_PAGE = 1;
	
	SharedPreferences prefs;
	
	// UI widgets
	private EditText et_location;
	private ListView lv_locations;
	ViewFlipper vf_location;
	ImageView iv_mapview_select;
	ImageView iv_listview_select;
	SnapMapView mapView; 
			
	DirectionView directionView;
	View overlayMap1,  overlayMap2, overlayMap3;
	
	/**
	 * Shared by both AsyncTasks: each one overwrites it in onPreExecute, and onStop dismisses
	 * whichever dialog is current.
	 */
	private ProgressDialog pd;
	
	private Geocoder geoCoder;

	CenterLocationReceiver centerLocationReceiver = new CenterLocationReceiver();
	
	/**
	 * Newest pick from a balloon, the list or the Next button; saveSelectedWorkplace stores it
	 * only once saved_workplace_location is null.
	 */
	WorkplaceLocation selected_workplace_location;
	/**
	 * Location rebuilt from preferences at start; it takes priority when saving until a list pick,
	 * a successful search or a centre broadcast sets it to null.
	 */
	WorkplaceLocation saved_workplace_location;
	/**
	 * The same list object is handed to the list adapter, so a row position indexes it directly in
	 * the item click listener.
	 */
	List<WorkplaceLocation> nearby_workplace_locations = new ArrayList<WorkplaceLocation>();

	WorkplaceLocationAdapter nearby_workplaces_adapter;
	private MyLocationOverlay myLocationOverlay; // used for current location
	
	private MapController mapControl;
	private SearchLocationAsyncTask searchLocationAsyncTask;
	
	private SensorManager mSensorManager;
	private Sensor mSensor;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_location);
				
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Must run before initializeMapPosition, which uses the mapControl, myLocationOverlay and
		// et_location created here; the listeners are attached after both.
		initializeContent();
		initializeMapPosition();

		// Trial mode does not record the report step.
		if(!((SnapApplication)getApplication()).isTrial){
			saveCurrentStep();	
		}
		
		setSearchButtonClickListener();
		setNavButtonsClickListener();
		setTabItemClickListener();
		setSearchMethodChangeListener();
		setWorkplaceListSelectListener();
		checkInternetAndGPS();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session opened here is closed in onStop, so start and end pair up over the
		// visible lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryTrackEventThread thread = new FlurryTrackEventThread("Report location page");
		thread.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter center_location_filter = new IntentFilter("update_center");
		// Only "update_center" broadcasts from senders holding this permission reach the receiver;
		// onPause unregisters it, keeping register and unregister balanced.
		registerReceiver(centerLocationReceiver, center_location_filter, "com.syrelio.snap.PERMISSION_MAP_UPDATE_CENTER", null);
		
		// Orientation updates drive directionView; the listener is removed in onStop, not in
		// onPause.
		mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		myLocationOverlay.enableMyLocation();		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the current choice whenever the screen is covered, including when
		// goToNextActivity opens the next screen without finishing this one.
		saveSelectedWorkplace();
		unregisterReceiver(centerLocationReceiver);
		
		myLocationOverlay.disableMyLocation();
	}

	@Override
	public void onStop() {
		super.onStop();
		mSensorManager.unregisterListener(mListener);
		FlurryAgent.onEndSession(this);
		if(pd != null){
			pd.dismiss();
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void initializeContent(){
		directionView = (DirectionView)findViewById(R.id.direction_view);
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// The deprecated orientation sensor; its first value, the azimuth in degrees, is what
		// mListener reads.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		overlayMap1= findViewById(R.id.overlay1);
		overlayMap2= findViewById(R.id.overlay2);
		overlayMap3= findViewById(R.id.overlay3);
		
		et_location = (EditText) findViewById(R.id.tv_location);
		lv_locations = (ListView)findViewById(R.id.lv_location_search);
		
		geoCoder = new Geocoder(this);
					
		mapView = (SnapMapView) findViewById(R.id.mapview);
		mapView.setTraffic(false);
		
		myLocationOverlay = new MyLocationOverlay(this, mapView);
        
        mapControl = mapView.getController();
		// Zooms out five levels from the maximum, for example 16 when the maximum is 21.
		mapControl.setZoom(mapView.getMaxZoomLevel() - 5);	
		// Tapping a workplace balloon copies that workplace's address into the search box.
		mapView.setOnItemClickedListener(new BalloonItemizedOverlay.OnItemClickedListener(){
			@Override
			public void onItemClicked(OverlayItem item) {
				if(item != null){
					et_location.setText(((WorkplaceLocationOverlayItem)item).getWorkplaceLocation().getAddress());
				}
			}			
		});
		mapView.setOnItemSelectedListener(new BalloonOverlayView.OnItemSelectedListener(){

			@Override
			public void onItemSelected() {
				// Choosing from the balloon view takes the focused item as the selection and
				// advances at once; with no focused item nothing happens.
				WorkplaceLocationOverlayItem mItem = mapView.getFocussedWorkplaceOverlayItem();

				if(mItem != null){
					selected_workplace_location = mItem.getWorkplaceLocation();
					goToNextActivity();
				}
			}
			
		});
		
        ImageView iv_localizer = (ImageView)findViewById(R.id.iv_localizer);
        iv_localizer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Null until the overlay has a fix, in which case a toast asks the user to try
				// again.
				GeoPoint gp = myLocationOverlay.getMyLocation();
				if(gp != null){
					mapControl.animateTo(gp);
					// GeoPoint holds integer micro-degrees, so they are converted back to degrees
					// before the centre address lookup.
					mapView.updateCenterAddress(MapHelper.toDeg(gp.getLatitudeE6()), MapHelper.toDeg(gp.getLongitudeE6()));
				} else {
					Toast.makeText(ReportLocationActivity.this, getString(R.string.try_again), Toast.LENGTH_SHORT).show();
				}
				
			}        	
        });
        
        // Trial mode always shows the first help overlay; full mode shows it only on the first
        // launch and then sets the flag so later launches hide it.
        if(((SnapApplication)getApplication()).isTrial){
    		overlayMap1.setVisibility(View.VISIBLE);
        } else if(!prefs.getBoolean("location_first_launch", false)){
    		overlayMap1.setVisibility(View.VISIBLE);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean("location_first_launch", true);
    		editor.commit();
    	} else {
    		overlayMap1.setVisibility(View.GONE);
    	}
        // The help overlays form a chain: tapping overlay 1 reveals 2, tapping 2 reveals 3, and
        // tapping 3 leaves none visible.
        overlayMap1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				overlayMap2.setVisibility(View.VISIBLE);
			}    	
        });
        overlayMap2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				overlayMap3.setVisibility(View.VISIBLE);
			}    	
        });
        overlayMap3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}    	
        });

	}

	private void initializeMapPosition(){
		
		// Added here so the device position is drawn and runOnFirstFix below can report it.
		mapView.getOverlays().add(myLocationOverlay);
				
		double latitude = 0;
		double longitude = 0;

		if(!((SnapApplication)getApplication()).isTrial){
			// Coordinates are stored as strings with a default of "0", so missing keys parse to
			// 0.0 and the pair (0, 0) means nothing is stored.
			latitude = Double.parseDouble(prefs.getString("latitude", "0"));
			longitude = Double.parseDouble(prefs.getString("longitude", "0"));
		} else {
			latitude = Double.parseDouble(prefs.getString("latitude_trial", "0"));
			longitude = Double.parseDouble(prefs.getString("longitude_trial", "0"));
		}

		// Either coordinate being non-zero counts as a stored location.
		if(latitude != 0 || longitude != 0){ // there is some pre-selected location
			
			mapControl.animateTo(new GeoPoint(MapHelper.toMicroDeg(latitude), MapHelper.toMicroDeg(longitude)));
			
			String company;
			String address;
			long locationId;
			if(!((SnapApplication)getApplication()).isTrial){
				company = prefs.getString("company_name", "");
				address = prefs.getString("address", "");
				locationId = prefs.getLong("location_id", 0L);
			} else {
				company = prefs.getString("company_name_trial", "");
				address = prefs.getString("address_trial", "");
				locationId = prefs.getLong("location_id_trial", 0L);
			}
			// The id defaults to 0 when missing, the value the Next button treats as no known
			// workplace.
			this.saved_workplace_location = new WorkplaceLocation(latitude, longitude, address, locationId, company);

			et_location.setText(saved_workplace_location.getAddress());

		} else { 
			// With nothing stored, start from the last position MapHelper knows.
			latitude = MapHelper.currentLocation.getLatitude();
			longitude = MapHelper.currentLocation.getLongitude();
			
			if(latitude == 0 && longitude == 0){
				// no known location, fall back to the center of Singapore
				latitude = SING_LAT;
				longitude = SING_LONG;
			}
			mapControl.animateTo(new GeoPoint(MapHelper.toMicroDeg(latitude), MapHelper.toMicroDeg(longitude)));

			mapView.updateCenterAddress(latitude, longitude);
			
			// Runs once when the first fix arrives, moving the map to the real position and
			// refreshing the centre address.
			myLocationOverlay.runOnFirstFix(new Runnable() { 
				   public void run() {
					   GeoPoint gp = myLocationOverlay.getMyLocation();
					   if(gp != null){
						   mapControl.animateTo(gp);
						   mapView.updateCenterAddress(MapHelper.toDeg(gp.getLatitudeE6()), MapHelper.toDeg(gp.getLongitudeE6()));
					   }
				   }
			});			
		}
		// Called on both branches, after the map has been centred.
		mapView.showWorkplacesNearbyOnMap();		
	}
	
	private void saveCurrentStep(){
		SharedPreferences.Editor editor = prefs.edit();
		// Records this screen's step constant under report_step.
		editor.putInt("report_step", SnapBaseActivity.REPORT_LOCATION_ACTIVITY);
		editor.commit();
	}
	
	private void setSearchButtonClickListener() {
		ImageView iv_search = (ImageView)findViewById(R.id.iv_search);
		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task every time, because an AsyncTask instance can execute only once.
				searchLocationAsyncTask = new SearchLocationAsyncTask();
				searchLocationAsyncTask.execute();
			}
		});
		et_location.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					searchLocationAsyncTask = new SearchLocationAsyncTask();
					searchLocationAsyncTask.execute();
				}
				// Returning false leaves the key event to the default handling, even after a
				// search starts.
				return false;
			}    		
    	});
	}
	
	protected void setNavButtonsClickListener(){
		int totalSteps = prefs.getInt("total_report_steps", ReportActivity.MAX_STEPS);
		int difference = ReportActivity.MAX_STEPS - totalSteps;
		// The shown step drops by the number of skipped steps: if MAX_STEPS were 6 and the
		// preference held 5, difference would be 1 and the number shown would be one less than
		// REPORT_LOCATION_ACTIVITY.
		int currentStepDisplayNumber = SnapBaseActivity.REPORT_LOCATION_ACTIVITY - difference;
		
		setPreviousButtonImage(currentStepDisplayNumber);
		setNextButtonImage(totalSteps);
		
		View iv_next = findViewById(R.id.iv_next);
		View iv_back = findViewById(R.id.iv_back);
		
    	iv_next.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { 			
				
				// Order of preference: a focused balloon, then an earlier choice with a real id,
				// then the map centre.
				WorkplaceLocationOverlayItem mItem = mapView.getFocussedWorkplaceOverlayItem();
				if(mItem != null){
					
					selected_workplace_location = mItem.getWorkplaceLocation();

					goToNextActivity();
					
				} else if(selected_workplace_location != null && selected_workplace_location.getId() != 0) {
					goToNextActivity();
				} else {
					// The map centre in micro-degrees is converted to degrees for the new
					// location.
					GeoPoint gp = mapView.getMapCenter();
					double latitude = MapHelper.toDeg(gp.getLatitudeE6());
					double longitude = MapHelper.toDeg(gp.getLongitudeE6());
					
					selected_workplace_location = new WorkplaceLocation(latitude, longitude);
					
					CharSequence et_address = et_location.getText();
					
					// An empty box means reverse geocoding in the background, and that task
					// advances when it is done; otherwise the typed text becomes the address at
					// once.
					if(et_address == null || et_address.length() == 0){
						GetCenterAddressAsyncTask gcaat = new GetCenterAddressAsyncTask(latitude, longitude);
						gcaat.execute();

					} else {
						selected_workplace_location.setAddress(et_address.toString());
						goToNextActivity();
					}
				}					
			}
    		
    	});
    	
    	iv_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				Intent intent;
				// Back goes to the category step only when more than one category is stored;
				// otherwise it goes to the photo step.
				if(prefs.getInt("category_count", 0) > 1){
					intent = new Intent(ReportLocationActivity.this, ReportCategoryActivity.class);
				} else {
					intent = new Intent(ReportLocationActivity.this, ReportPhotoActivity.class);
				}
				Utils.startActivityIfNotExist(ReportLocationActivity.this, intent);
				// Finishing removes this screen from the stack; onPause has already saved the
				// choice.
				finish();
			}
    	});
    	
	}
	
	/**
	 * Does not finish this activity, so it stays in the back stack and its onPause stores the
	 * selection.
	 */
	private void goToNextActivity(){
		Intent intent = new Intent(ReportLocationActivity.this, ReportDescriptionActivity.class);
		startActivity(intent);
	}
		
	protected void setPreviousButtonImage(int button_no) {
		ImageView previous_bt_iv = (ImageView)findViewById(R.id.iv_back);
		// Values outside 1 to 6 leave the layout's image unchanged.
		switch(button_no){
		case 1:
			previous_bt_iv.setImageResource(R.drawable.report_previous_step_1);
			break;
		case 2:	
			previous_bt_iv.setImageResource(R.drawable.report_previous_step_2);
			break;
		case 3:
			previous_bt_iv.setImageResource(R.drawable.report_previous_step_3);
			break;
		case 4:
			previous_bt_iv.setImageResource(R.drawable.report_previous_step_4);
			break;
		case 5:
			previous_bt_iv.setImageResource(R.drawable.report_previous_step_5);
			break;
		case 6: 
			previous_bt_iv.setImageResource(R.drawable.report_previous_step_6);
			break;		
		}		
	}
		
	protected void setNextButtonImage(int button_no) {
		ImageView next_bt_iv = (ImageView)findViewById(R.id.iv_next);
		// Only totals of 4, 5 or 6 have a matching image; other values keep the layout default.
		switch(button_no){
		case 4:
			next_bt_iv.setImageResource(R.drawable.report_next_step_4);
			break;
		case 5:
			next_bt_iv.setImageResource(R.drawable.report_next_step_5);
			break;
		case 6:
			next_bt_iv.setImageResource(R.drawable.report_next_step_6);
			break;			
		}
	}	
	
	private void setTabItemClickListener(){

		ImageView iv_tab_home = (ImageView)findViewById(R.id.tab_home);
		ImageView iv_tab_settings = (ImageView)findViewById(R.id.tab_settings);

		// Either tab view may be absent from this layout; a missing one simply gets no listener.
		if(iv_tab_home != null){
			iv_tab_home.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ReportLocationActivity.this, HomeActivity.class);
					Utils.startActivityIfNotExist(ReportLocationActivity.this, intent);					
				}
				
			});
		}
		if(iv_tab_settings != null){
			iv_tab_settings.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ReportLocationActivity.this, SettingsActivity.class);
					Utils.startActivityIfNotExist(ReportLocationActivity.this, intent);	
				}
			});
		}
	}
	
	private void setSearchMethodChangeListener(){
		
		vf_location = (ViewFlipper)findViewById(R.id.vf_location);

		iv_mapview_select = (ImageView)findViewById(R.id.iv_location_mapview);
		iv_listview_select = (ImageView)findViewById(R.id.iv_location_listview);
		
		// The map page is the default, so its selector starts out selected.
		iv_mapview_select.setSelected(true);

		iv_mapview_select.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				iv_mapview_select.setSelected(true);
				iv_listview_select.setSelected(false);
				
				vf_location.setDisplayedChild(MAPVIEW_PAGE);
			}
			
		});
		
		iv_listview_select.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				iv_mapview_select.setSelected(false);
				iv_listview_select.setSelected(true);
				
				vf_location.setDisplayedChild(SEARCHVIEW_PAGE);
				
				// Rebuilds the adapter from the map's current workplaces each time the list tab
				// opens; when the map shows none, any existing adapter is emptied instead.
				if(mapView.isShowingWorkplaces()){
					nearby_workplace_locations = mapView.getNearbyWorkplaceLocations();
					
					WorkplaceLocationAdapter mAdapter = new WorkplaceLocationAdapter(ReportLocationActivity.this, R.layout.workplace_row, nearby_workplace_locations);
					lv_locations.setAdapter(mAdapter);
				} else {
					@SuppressWarnings("unchecked")
					ArrayAdapter<WorkplaceLocation> adapter = (ArrayAdapter<WorkplaceLocation>) lv_locations.getAdapter();
					if(adapter != null){
						adapter.clear();
						adapter.notifyDataSetChanged();
					}
				}
				
		        // Same rule as the map help overlay: always shown in trial mode, otherwise only on
		        // the first visit, tracked under workplace_first_launch.
		        View overlayList = findViewById(R.id.overlay4);
		        if(((SnapApplication)getApplication()).isTrial){
		        	overlayList.setVisibility(View.VISIBLE);
		        }   else if(!prefs.getBoolean("workplace_first_launch", false)){
		        	overlayList.setVisibility(View.VISIBLE);
		    		SharedPreferences.Editor editor = prefs.edit();
		    		editor.putBoolean("workplace_first_launch", true);
		    		editor.commit();
		    	} else {
		    		overlayList.setVisibility(View.GONE);
		    	}
		        overlayList.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						v.setVisibility(View.GONE);	
					}    	
		        });
			}
		});
	}
	
	private void setWorkplaceListSelectListener(){
		lv_locations.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Clearing saved_workplace_location makes saveSelectedWorkplace store this pick
				// instead of the restored one.
				selected_workplace_location = nearby_workplace_locations.get(position);
				saved_workplace_location = null;

				goToNextActivity();				
			}
			
		});
	}
	
	private void saveSelectedWorkplace(){
		
		SharedPreferences.Editor editor = prefs.edit();
		
		WorkplaceLocation final_location;
		if(saved_workplace_location == null){  // nothing saved, or a new location was chosen since
			final_location = selected_workplace_location;
		} else {	// keep the previously saved location
			final_location = saved_workplace_location;
		}
		
		// With nothing chosen or restored, the preferences are left untouched.
		if(final_location != null){
			// The key names mirror those read in initializeMapPosition, keeping trial and
			// full-mode choices apart.
			if(!((SnapApplication)getApplication()).isTrial){
				editor.putLong("location_id", final_location.getId());
				
				editor.putString("company_name", final_location.getCompany_name());
				// Coordinates are written as strings because initializeMapPosition reads them back
				// with Double.parseDouble.
				editor.putString("latitude", String.valueOf(final_location.getLatitude()));
				editor.putString("longitude", String.valueOf(final_location.getLongitude()));
				editor.putString("address", final_location.getAddress());
			} else {
				editor.putLong("location_id_trial", final_location.getId());
				
				editor.putString("company_name_trial", final_location.getCompany_name());
				editor.putString("latitude_trial", String.valueOf(final_location.getLatitude()));
				editor.putString("longitude_trial", String.valueOf(final_location.getLongitude()));
				editor.putString("address_trial", final_location.getAddress());
			}

			editor.commit();
		}
	}		
	/**
	 * Reverse geocodes the map centre for the Next button, filling the address of the location
	 * that handler has just created.
	 */
	private class GetCenterAddressAsyncTask extends AsyncTask<Void, Void, Boolean>{
		private double latitude, longitude;
		
		public GetCenterAddressAsyncTask(double latitude, double longitude){
			super();
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ReportLocationActivity.this);
			pd.setMessage(getString(R.string.progress_dialog_saving_message));
			pd.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Geocoder geocoder = new Geocoder(ReportLocationActivity.this);
				List<Address> mList =  geocoder.getFromLocation(latitude, longitude, MAX_RESULTS);
				
				// Only the first line of the first result is used; an empty or null list leaves
				// the address unset.
				if(mList != null && mList.size() >= 1){
					String center_address = mList.get(0).getAddressLine(0);
										
					if(center_address != null){
						// Writes onto the location object the Next handler created before starting
						// this task.
						selected_workplace_location.setAddress(center_address);	
					}
				}
			} catch (Exception e){
				// Any exception ends the lookup; onPostExecute ignores the result and advances
				// anyway, so the location goes on without an address from here.
				return false;
			}			
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			if(pd != null){
				pd.dismiss();
			}
			// Advances whether or not an address was found.
			goToNextActivity();
		}
		
	}
	
	/**
	 * Forward geocodes the search box text within the bounding box and moves the map to the first
	 * match.
	 */
	private class SearchLocationAsyncTask extends AsyncTask<Void, Void, Boolean>{
    
		List<Address> search_locations;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			pd = new ProgressDialog(ReportLocationActivity.this);
			pd.setMessage(getString(R.string.progress_dialog_searching_message));
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean success = true;
			
			// Starts as an empty list, so an empty query or an IOException leaves nothing to show
			// and onPostExecute shows the not-found toast.
			search_locations = new ArrayList<Address>();

			String name =  et_location.getText().toString();
			// Empty text skips the geocoder entirely and counts as a failure.
			if(name != null && name.length() > 0){
				try {
					search_locations = geoCoder.getFromLocationName(et_location.getText().toString(), MAX_RESULTS, SING_LOWER_LEFT_LAT, SING_LOWER_LEFT_LONG, SING_UPPER_RIGHT_LAT, SING_UPPER_RIGHT_LONG);        
				} catch(IOException e){
					success = false;
				}
			} else {
				success = false;
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			if(pd != null){
				pd.dismiss();
			}

			// The decision rests on the list, not on the returned success flag. The geocoder gives
			// null when it has no match or no backend.
			if(search_locations != null && search_locations.size() > 0){
				
				double latitude = search_locations.get(0).getLatitude();
				double longitude = search_locations.get(0).getLongitude();

				mapControl.animateTo(new GeoPoint(MapHelper.toMicroDeg(latitude), MapHelper.toMicroDeg(longitude)));
				// The box shows the found address line; clearing saved_workplace_location stops
				// onPause from writing back the restored location.
				et_location.setText(search_locations.get(0).getAddressLine(0));
				saved_workplace_location = null;
				
				 
			} else {
				Toast.makeText(ReportLocationActivity.this, getString(R.string.cannot_find_location), Toast.LENGTH_SHORT).show();
			}
		}
	}
			
	/**
	 * Shows the company name and address of each workplace in a row inflated from resId.
	 */
	private class WorkplaceLocationAdapter extends ArrayAdapter<WorkplaceLocation>{
		int resId;
		List<WorkplaceLocation> mList;
		LayoutInflater inflater;
		
		public WorkplaceLocationAdapter(Context context, int resourceId,
				List<WorkplaceLocation> objects) {
			super(context, resourceId, objects);
			resId = resourceId;
			mList = objects;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			
			if(convertView == null ){
				// Inflates only when no recycled row is supplied; recycled rows are refilled
				// below.
				convertView = inflater.inflate(resId, null);
			}
			
			WorkplaceLocation workplaceLocation = mList.get(position);
			
			TextView tv_company = (TextView)convertView.findViewById(R.id.tv_workplace_company);
			TextView tv_address = (TextView)convertView.findViewById(R.id.tv_workplace_address);
			
			tv_company.setText(workplaceLocation.getCompany_name());
			tv_address.setText(workplaceLocation.getAddress());
						
			return convertView;
		}
	}
	
	
	/**
	 * Receives the address of the current map centre as the "center_location" extra.
	 */
	private class CenterLocationReceiver extends BroadcastReceiver {
		
        @Override
        public void onReceive(Context context, Intent intent) {      	
        	Log.e("SNAP", "receive intent");
        	
        	String address = intent.getStringExtra("center_location");
        	// The box is updated only while the map page is showing and no balloon is focused, so
        	// a focused workplace's address is not overwritten.
        	if(address != null && vf_location.getDisplayedChild() == MAPVIEW_PAGE && mapView.getFocussedWorkplaceOverlayItem() == null){
        		et_location.setText(address);
        	}
        		        	
        	// Cleared even when the text is not updated, so a moved map always replaces the
        	// restored location when saving.
        	saved_workplace_location = null;
        }
	}
	
	private final SensorEventListener mListener = new SensorEventListener() {
    	public void onSensorChanged(SensorEvent event) {
    		if (directionView != null) {
    			// Casting truncates the azimuth, for example 359.7 becomes 359.
    			int orientation = (int)event.values[0];
    			
    			directionView.setDirection(orientation);
    		}
    	}

    	@Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	}
    };
    
    private void checkInternetAndGPS(){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		if(ni == null || !ni.isConnected()){
			 Toast.makeText(ReportLocationActivity.this, getString(R.string.enable_internet), Toast.LENGTH_SHORT).show();
		}
		// The dialog appears if either the GPS or the network provider is off, not only when both
		// are.
		if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			 noGPSdialog();
		}
    }
    
    private void noGPSdialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// Not cancellable, so only the OK button closes it.
    	builder.setTitle(R.string.enable_gps_title)
    		   .setMessage(R.string.enable_gps)
    		   .setCancelable(false)
    		   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
    	
    	AlertDialog gpsdialog = builder.create();
    	
    	gpsdialog.show();

    }
   
}
