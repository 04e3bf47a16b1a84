/*
 * Shows the final step of the report flow: a summary of the draft issue read back from
 * preferences, with a next arrow that either posts the draft to the server or, in trial mode, ends
 * the guided tour. initializeViews fills the draft fields, using keys with a _trial suffix when
 * the application's isTrial flag is set, and onResume loads the user's name, phone and email.
 * SendIssueAsyncTask reads those fields on a background thread and builds a multipart form from
 * them. On a Success status it stores the issue through the content resolver and opens the
 * acknowledgement screen; any other result is shown as a toast.
 */
package com.syrelio.snap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.helper.ObjectSerializer;
import com.syrelio.snap.helper.Utils;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSubmitActivity extends ReportActivity{
	private static final String NAME = "name";
	private static final String EMAIL = "email";
	private static final String CONTACT = "contact";
	private static final String CATEGORY_ID = "categoryId";
	private static final String DESCRIPTION = "description";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String ADDRESS = "address";
	private static final String LOCATION_ID = "locationId";
	private static final String PHOTO = "photo";
	private static final String MENU_VISIBLE = "menu_visible";
	/**
	 * Keys of the server's JSON reply: Status is compared with Success, Errors holds messages, and
	 * Result carries Id and InformantId.
	 */
	private static final String ID_JSON = "Id";
	private static final String RESULT_JSON = "Result";
	private static final String ERRORS_JSON = "Errors";
	private static final String INFORMANT_ID_JSON = "InformantId";
	private static final String STATUS_JSON = "Status";

	ArrayList<String> mPhotoList;
	String name;
	String phone;
	String email;
	String description;
	String category;
	String category_id;
	String address;
	String latitude;
	String longitude;
	long location_id;
	String company;
	String location_name;
	Long created_time;
	private ProgressDialog pd;
	/**
	 * Written by the background task from the reply's Result Id and read in onPostExecute for the
	 * _id extra; being static, it is shared by every instance of this activity.
	 */
	private static String submited_issue_id;
	
	/**
	 * Size limit passed when decoding the summary thumbnail; uploaded photos are resized with 1024
	 * instead.
	 */
	private static final int DISPLAY_IMAGE_DIMENSION_LIMIT = 90;
	
	@Override
	public void setActivityInfo() {
		activity_id = REPORT_SUBMIT_ACTIVITY;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume(){
	    super.onResume();

	    // Runs on each resume, so name, phone and email changed in preferences while the screen
	    // was paused are picked up before a later submit.
	    loadUserDetails();

	}
	
	@Override
	public void onStop(){
	    super.onStop();
	    // pd is only created when a submission starts, so it can still be null here.
	    if(pd != null)
	    	pd.dismiss();
	    
	}
	
	/**
	 * Missing ids and coordinates default to the string "0" and missing times to 0. location_name
	 * joins company and address with a space, so an empty company gives a leading space: company
	 * "" and address "A" give " A".
	 */
	private void loadSavedContent(){
		if(!((SnapApplication)this.getApplication()).isTrial){
			description = prefs.getString("description", "");
			category = prefs.getString("category", "");
			category_id = prefs.getString("category_id", "0");
			latitude = prefs.getString("latitude", "0");
			longitude = prefs.getString("longitude", "0");
			company =  prefs.getString("company_name", "");
			address = prefs.getString("address", "");
	
			location_name = "";
			if(company != null){
				location_name = location_name + company;
			}
			if(address != null){
				location_name = location_name + " " + address;
			}
			location_id = prefs.getLong("location_id", 0);
			// When the photo key is absent or deserializing throws IOException, mPhotoList keeps
			// whatever value it already had.
			getPhotoList();
			created_time = prefs.getLong("created", 0);
		} else {
			description = prefs.getString("description_trial", "");
			category = prefs.getString("category_trial", "");
			category_id = prefs.getString("category_id_trial", "0");
			latitude = prefs.getString("latitude_trial", "0");
			longitude = prefs.getString("longitude_trial", "0");
			company =  prefs.getString("company_name_trial", "");
			address = prefs.getString("address_trial", "");
	
			location_name = "";
			if(company != null){
				location_name = location_name + company;
			}
			if(address != null){
				location_name = location_name + " " + address;
			}
			location_id = prefs.getLong("location_id_trial", 0);
			getPhotoList();
			created_time = prefs.getLong("created_trial", 0);
		}
		
	}

	@SuppressWarnings("unchecked")
	private boolean getPhotoList(){
		boolean loaded_successful = false;
		
		String photo_key = "photo";
		if(((SnapApplication)this.getApplication()).isTrial)
			photo_key = "photo_trial";
		if(prefs.contains(photo_key)){
			try {
				mPhotoList = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString(photo_key, ObjectSerializer.serialize(new ArrayList<String>())));
				loaded_successful = true;
			} catch (IOException io_excep){
				//retrieval failed
			}
		}
		
		return loaded_successful;
	}
	
	private void loadUserDetails(){
		
		if(!((SnapApplication)this.getApplication()).isTrial){
			name = prefs.getString("name", "");
			phone = prefs.getString("phone", "");
			email = prefs.getString("email", "");
		} else {
			name = prefs.getString("name_trial", "");
			phone = prefs.getString("phone_trial", "");
			email = prefs.getString("email_trial", "");
		}
	}

	
	@Override
	protected void initializeViews(){
		ImageView iv_photo = (ImageView) findViewById(R.id.iv_photo_summary);
		TextView tv_created = (TextView) findViewById(R.id.tv_created_time);
		TextView tv_category = (TextView) findViewById(R.id.tv_category_summary);
		TextView tv_location = (TextView) findViewById(R.id.tv_location_summary);
		TextView tv_description = (TextView) findViewById(R.id.tv_description_summary);
		
		loadSavedContent();
		
		// Only the first photo is shown. A null bitmap leaves the ImageView unchanged.
		if(mPhotoList != null && !mPhotoList.isEmpty()){
			Bitmap photo = Utils.decodeBitmapWithRightOrientation(mPhotoList.get(0), DISPLAY_IMAGE_DIMENSION_LIMIT);
			
			if(photo != null)
				iv_photo.setImageBitmap(photo);
			
		}
		
		if(category != null)
			tv_category.setText(category);
		if(description != null)
			tv_description.setText(description);

		tv_location.setText(location_name);
		String format = "dd-MM-yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// created_time is unboxed here; 0 means no creation time was stored, so the date view
		// stays unset.
		if(created_time != 0)
			tv_created.setText(sdf.format(new Date(created_time)));

		//show the overlay in trial mode or on the first review
		View overlay = findViewById(R.id.overlay);
		if(((SnapApplication)this.getApplication()).isTrial){
			overlay.setVisibility(View.VISIBLE);
		} else {
			// For a subscriber, the review_first_launch flag makes the overlay appear once: the
			// first visit shows it and commits true synchronously, and later visits hide it. Trial
			// runs show it every time and never set the flag.
			if(!prefs.getBoolean("review_first_launch", false)){
				overlay.setVisibility(View.VISIBLE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("review_first_launch", true);
				//commit the edits
				editor.commit();
			} else {
				overlay.setVisibility(View.GONE);
			}
		}
		
		// Tapping the overlay hides it until the views are set up again.
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
	}
	
	public void showPhotos(View view){
		Intent intent = new Intent(this, PhotoActivity.class);
		intent.putExtra(MENU_VISIBLE, false);
		startActivity(intent);
	}

	@Override
	protected void displaySavedContent() {
		
	}
	
	@Override
	protected void setNavButtonsClickListener(){
		
		// The step number shown is shifted when the flow has fewer than MAX_STEPS steps. For
		// instance, if MAX_STEPS were 6, the stored total 5 and activity_id 6, the difference
		// would be 1 and the screen would show step 5.
		int total_steps = prefs.getInt("total_report_steps", MAX_STEPS);
		int difference = MAX_STEPS - total_steps;
		int current_step_display_number = activity_id - difference;
		setPreviousButtonImage(current_step_display_number);
		setNextButtonImage(current_step_display_number, total_steps);
		View next_arrow = findViewById(R.id.iv_next);
		View back_arrow = findViewById(R.id.iv_back);
		
		back_arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReportSubmitActivity.this, ReportDescriptionActivity.class);
				Utils.startActivityIfNotExist(ReportSubmitActivity.this, intent);
				// Finishing here stops this summary from staying in the stack below the
				// description step.
				ReportSubmitActivity.this.finish();
				
			}
		});
		
		next_arrow.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				boolean isSubscriber = !((SnapApplication)ReportSubmitActivity.this.getApplication()).isTrial;
				
				if(isSubscriber){
					new SendIssueAsyncTask().execute();
				} else {
					((SnapApplication)ReportSubmitActivity.this.getApplication()).isTrial = false;		//set the trial to false.
					displayTrialEndDialog();
				}
			}
		});
		
	}
	
	/**
	 * Returns either the exact text Success or a message to display, and onPostExecute chooses the
	 * next screen from that string.
	 */
	private class SendIssueAsyncTask extends AsyncTask<Void, Void, String>{
		private String message;
		private static final String SUCCESS = "Success";
		
		@Override
		protected void onPreExecute(){
	    		super.onPreExecute();
			    //set message of the dialog
			    pd = new ProgressDialog(ReportSubmitActivity.this);
			    pd.setMessage(getString(R.string.progress_dialog_message));
			    //show dialog
			    pd.setCancelable(false);
			    pd.show();

		}
		
		protected String doInBackground(Void... params){
	    	
	    	String server_addr = HttpHelper.SUBMIT_ISSUE_REQUEST;
	    	// This preset failure text is what gets returned when an exception skips the rest,
	    	// such as a network error, an unparsable reply or a missing Result object.
	    	message = "Server request failed. Please try again.";

	    	try{
	    		// Each text field is a form-data part with no media type; location_id is turned
	    		// into text first.
	    		MultipartBuilder mpb = new MultipartBuilder().type(MultipartBuilder.FORM)
	    			.addPart(
	    					Headers.of("Content-Disposition", "form-data; name=\"categoryId\""),
	    					RequestBody.create(null, category_id))
	    			.addPart(
	    					Headers.of("Content-Disposition", "form-data; name=\"description\""),
	    					RequestBody.create(null, description))
	    			.addPart(
	    					Headers.of("Content-Disposition", "form-data; name=\"email\""),
	    					RequestBody.create(null, email))
	    			.addPart(
	    					Headers.of("Content-Disposition", "form-data; name=\"name\""),
	    					RequestBody.create(null, name))
	    			.addPart(
	    					Headers.of("Content-Disposition", "form-data; name=\"contact\""),
	    					RequestBody.create(null, phone))
	    			.addPart(
	    					Headers.of("Content-Disposition", "form-data; name=\"latitude\""),
	    					RequestBody.create(null, latitude))
	    			.addPart(
	    					Headers.of("Content-Disposition", "form-data; name=\"longitude\""),
	    					RequestBody.create(null, longitude))
	    			.addPart(
	    					Headers.of("Content-Disposition", "form-data; name=\"address\""),
	    					RequestBody.create(null, address))
	    			.addPart(
	    					Headers.of("Content-Disposition", "form-data; name=\"locationId\""),
	    					RequestBody.create(null, String.valueOf(location_id)));
	    		
	    		// All photos share the field name "photo" and are numbered from 1: photo1.jpg,
	    		// photo2.jpg, and so on. A draft with no readable photo list sends none.
	    		for(int i = 0; mPhotoList != null && i < mPhotoList.size(); i++){
	    			String path = mPhotoList.get(i);
	    			// Each photo is passed through Utils.resizeImageFile with a 1024 limit, and
	    			// the returned file is the one sent as image/jpeg.
	    			File f = Utils.resizeImageFile(path, 1024);
	    			
	    			mpb.addPart(
	    					Headers.of("Content-Disposition", "form-data; name=\"photo\"; filename=\"photo" + (i + 1) + ".jpg\""),
	    					RequestBody.create(MediaType.parse("image/jpeg"), f));
	    		}
	    		
	    		RequestBody request_body = mpb.build();
	    		
	    		String query_result = HttpHelper.sendRequestUsingPost(server_addr, request_body);

			JSONObject response_JSON = new JSONObject(query_result);
			
			// optString yields an empty string when Status is missing. Any value other than
			// Success is returned unchanged and ends up in the toast.
			message = response_JSON.optString(STATUS_JSON);
			if(message.equals(SUCCESS)){
				//check for errors
			    JSONArray errorJSON = response_JSON.optJSONArray(ERRORS_JSON);
			    if(errorJSON != null){
				    if(errorJSON.length() > 0){
				    	message = (String) errorJSON.get(0);
				    	return message;
				    }
			    }
			    
			    
			    JSONObject resultJSON = response_JSON.optJSONObject(RESULT_JSON);
			    // The local row keeps the server's id and informant id with the draft's location,
			    // category, description, serialized photo path list and creation time.
			    submited_issue_id = resultJSON.optString(ID_JSON);
			    String informant_id = resultJSON.optString(INFORMANT_ID_JSON);
			    
			    ContentValues cv = new ContentValues();
			    cv.put("_id", submited_issue_id);
			    cv.put("informant_id", informant_id);
			    cv.put("location", location_name);
			    cv.put("category", category);
			    cv.put("description", description);
			    String photo_list = ObjectSerializer.serialize(mPhotoList);
			    cv.put("photo_path", photo_list);
			    cv.put("created_time", created_time);
			    
			    //insert into database
			    ContentResolver cr = getContentResolver();
			    // After the insert, message still holds Success, which is what makes onPostExecute
			    // open the acknowledgement screen.
			    cr.insert(Issue.CONTENT_URI, cv);

			}
			    
	    	}catch (Exception e) {
		    	
	    	}
	    	
    		return message;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is closed before either branch runs.
			pd.dismiss();
			// Only the exact text Success leads to ReportAcknowledgeActivity, with the issue id as
			// the _id extra; every other string appears in a short toast.
			if(result.equals(SUCCESS)){
	    			Intent intent = new Intent(ReportSubmitActivity.this, ReportAcknowledgeActivity.class);

	    			intent.putExtra("_id", submited_issue_id);
	    			startActivity(intent);
			} else {
	    			Toast.makeText(ReportSubmitActivity.this, result, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * Ends the trial run. OK brings back the tour screen and closes the tour's screens above it.
	 */
	protected void displayTrialEndDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(ReportSubmitActivity.this);
		builder.setTitle("Guided Tour Ends")
			   .setMessage("You have finished the guided tour of issues submission.")
			   .setPositiveButton("OK", 
					   new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   Intent intent = new Intent(ReportSubmitActivity.this, TourActivity.class);
				        	   // With SINGLE_TOP added to CLEAR_TOP, an existing TourActivity
				        	   // receives this intent through onNewIntent and is not recreated.
				        	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							   startActivity(intent);
				        	   dialog.dismiss();
				           }
				       });
		
		AlertDialog end_dialog = builder.create();
	    end_dialog.show();
	}
}
