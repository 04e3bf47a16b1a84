/*
 * Lets the user attach up to MAX_PHOTOS pictures to a report, chosen from the gallery or taken
 * with the camera. Their file paths live in mPhotoList, which is stored as one serialized string
 * under "photo" or "photo_trial". onResume reloads the list, and onPause and each successful
 * result write it back. A camera shot goes to a time-named file in an external "Snap" folder. Its
 * path is kept across instance-state saves, then the file is copied to internal storage and the
 * external copy is deleted. The newest photo is shown as a thumbnail with a count. Next needs an
 * existing first photo and goes to the category or location step.
 */
package com.syrelio.snap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.snap.helper.ObjectSerializer;
import com.syrelio.snap.helper.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ReportPhotoActivity extends ReportActivity {
	
	private static final String TAG = "ReportPhotoActivity";
	private static final String PHOTO_COUNT = "photo_count";
	private static final String MENU_VISIBLE = "menu_visible";
	private static final String TEMP_PHOTO = "temp_photo";
	private static final int SELECT_PHOTO_REQUEST = 11;
	private static final int TAKE_PHOTO_REQUEST = 10;
	/**
	 * Passed to Utils.decodeBitmapWithRightOrientation as the dimension limit for the thumbnail.
	 */
	private static final int IMAGE_DIMENSION_LIMIT = 90;
	private static final int MAX_PHOTOS = 3;
	private static int mPhotoCount = 0;
	private String photo_path;
	private String temp_photo_path;
	/**
	 * Holds absolute file paths in the order they were added; the last one is the one displayed.
	 */
	private ArrayList<String> mPhotoList = new ArrayList<String>();
	private ImageView iv_photo, iv_take_photo;
	
	
	private Typeface mFont;
	
	
	public void setActivityInfo() {
		activity_id = REPORT_PHOTO_ACTIVITY;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setPhotoButtonClickListener();
        
        Log.d(TAG, "oncreate");
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the pending camera path so onActivityResult can still find the captured file
		// after the activity is recreated.
		temp_photo_path = savedInstanceState.getString(TEMP_PHOTO);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume");
		
		getPhotoList();
		displayScaledPhoto();
	}
	
	/**
	 * Returns false when the key is absent or deserializing throws IOException; in both cases
	 * mPhotoList keeps its previous contents.
	 */
	private boolean getPhotoList() {
		boolean complete = false;
		String photo_key;
		
		if (!((SnapApplication)getApplication()).isTrial)
			photo_key = "photo";
		else
			photo_key = "photo_trial";
		
		if (prefs.contains(photo_key)) {
			
			try {
				mPhotoList = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString(photo_key, ObjectSerializer.serialize(new ArrayList<String>())));
				complete = true;
			} catch (IOException e) {
				complete = false;
			}
			
		}
		
		return complete;

	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Log.d(TAG, "onPause");
		
		// Saving on pause means onResume reloads exactly this list.
		updatePhotoList();
		
	}
	

	/**
	 * Does nothing when there are no photos; otherwise opens PhotoActivity with its menu enabled.
	 */
	public void changePhotos(View v) {
		if (mPhotoList.isEmpty())
			return;
		
		Intent intent = new Intent(this, PhotoActivity.class);
		intent.putExtra(MENU_VISIBLE, true);
		startActivity(intent);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);
		// Pairs with onRestoreInstanceState above.
		savedInstanceState.putString(TEMP_PHOTO, temp_photo_path);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case TAKE_PHOTO_REQUEST:
			
			if (resultCode == RESULT_OK) {
			
				// copy photo from external to internal directory
				String internal_photo_uri = copyPhotoToInternal(temp_photo_path);
				// a failed copy ("") lists nothing
				if (internal_photo_uri.length() > 0)
					mPhotoList.add(internal_photo_uri);
				
				Log.d("SNAP", "external : " + temp_photo_path + ", internal : " + internal_photo_uri);
				
				updatePhotoList();
				displayScaledPhoto();
			}
			break;
		
		case SELECT_PHOTO_REQUEST:
			
			if (resultCode == RESULT_OK) {
				
				// The gallery path comes from the MediaStore DATA column and is stored as is,
				// without copying to internal storage.
				Uri selectedImage = data.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
									
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				photo_path = cursor.getString(columnIndex);
				mPhotoList.add(photo_path);
				updatePhotoList();
				cursor.close();
				
				displayScaledPhoto();
								
				
			}
			
			break;
		}
		
	}

	/**
	 * Returns the absolute path of the internal copy, or "" if the copy fails. For example,
	 * external Snap/12345.jpg becomes <filesDir>/Snap/12345.jpg. The external file is deleted only
	 * after a successful copy, so a failure leaves it in place.
	 */
	private String copyPhotoToInternal(String temp_path) {
		
		String internal_photo_uri = "";
		
		String internal_photo_directory = getInternalPhotoDirectory();
		File external_file = new File(temp_path);
		String current_file_name = external_file.getName();
		
		// set new internal file path and destination file path
		File internal_file = new File(internal_photo_directory, current_file_name);
		String src_path = temp_path;
		String dst_path = internal_file.getAbsolutePath();
		boolean copy_complete = Utils.copyFile(src_path, dst_path);
		
		// internal file uri
		if (copy_complete) {
			internal_photo_uri = internal_file.getAbsolutePath();
			external_file.delete();
		}
	
		return internal_photo_uri;
		
	}

	
	protected void initializeViews() {
		
		mFont = Typeface.createFromAsset(getAssets(), "fonts/PortagoITC_TT.ttf");
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		iv_take_photo = (ImageView) findViewById(R.id.bt_take_photo);
		
		ScrollView sv_report; 
		
		sv_report = (ScrollView) findViewById(R.id.sv_submitted_details);
		sv_report.fullScroll(View.FOCUS_UP);
		
		View overlay = findViewById(R.id.overlay);
		
		// Same overlay rule as the login step, tracked by the separate photo_first_launch flag.
		if (((SnapApplication)getApplication()).isTrial) {
			overlay.setVisibility(View.VISIBLE);
		}
		else {
			if (!prefs.getBoolean("photo_first_launch", false)) {
				overlay.setVisibility(View.VISIBLE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("photo_first_launch", true);
				editor.commit();
			}
			else
				overlay.setVisibility(View.GONE);
		}
		
		
		overlay.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		
	}


	
	private void setPhotoButtonClickListener() {
		
        ImageView iv_select_photo = (ImageView) findViewById(R.id.bt_select_photo);
        
        iv_select_photo.setOnClickListener(new View.OnClickListener() {
					
        	public void onClick(View v) {
        		
        		// The limit is checked at click time, so three saved photos block any further
        		// pick.
        		if (mPhotoList.size() >= MAX_PHOTOS)
            		Toast.makeText(ReportPhotoActivity.this, R.string.max_photos, Toast.LENGTH_SHORT).show();
            	else {
            		Intent intent;
            		
            		intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            		
            		startActivityForResult(intent, SELECT_PHOTO_REQUEST);
            	}
			}
		});
        
        // The button image reflects mPhotoList as it is when this runs; displayScaledPhoto
        // switches it to "take new photo" once a photo is shown.
        if (mPhotoList.size() == 0)
        	iv_take_photo.setImageResource(R.drawable.bt_takephoto);
    	else
    		iv_take_photo.setImageResource(R.drawable.bt_takenewphoto);
		
        iv_take_photo.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				
				if (mPhotoList.size() >= MAX_PHOTOS) {
					
					Toast.makeText(ReportPhotoActivity.this, R.string.max_photos, Toast.LENGTH_SHORT).show();
				}
				else{
			
					// The current time in milliseconds names the file, so each capture gets a new
					// file name.
					Time time = new Time();
					time.setToNow();
					
					File mFile = new File(getExternalPhotoDirectory(), time.toMillis(false)+".jpg");
					Uri photoUri = Uri.fromFile(mFile);
					temp_photo_path = mFile.getAbsolutePath();
					
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT the camera writes the image to this file, so the result
					// Intent's data is not read for this request.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					startActivityForResult(intent, TAKE_PHOTO_REQUEST);
				}
			}
		});
        
	}
	
	protected void setNavButtonsClickListener() {

		final int maxSteps = prefs.getInt("total_report_steps", MAX_STEPS);
		// Worked example: maxSteps 6 gives difference 0, so this screen is step 2 after login.
		// With maxSteps 5 it is step 2 for a single category and step 1 for several.
		int difference = MAX_STEPS - maxSteps ;
		boolean isCategoryMultiple = prefs.getInt("category_count", 0) > 1;
		int currentStepDisplayNumber;
		
		if (difference == 0 || (difference == 1 && !isCategoryMultiple)) {
			currentStepDisplayNumber = 2;
		}
		else {
			currentStepDisplayNumber = 1;
		}
		
		setPreviousButtonImage(currentStepDisplayNumber);
		setNextButtonImage(currentStepDisplayNumber, maxSteps);
		
		View iv_next = findViewById(R.id.iv_next);
		View iv_back = findViewById(R.id.iv_back);
	
		iv_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!mPhotoList.isEmpty()) {
					// Only the first listed path is checked for existence before moving on.
					if (new File(mPhotoList.get(0)).exists()) {
						
							Intent intent;
							// With more than one category, the user chooses a category before the
							// location step.
							if (prefs.getInt("category_count", 0) > 1) {
								intent = new Intent(ReportPhotoActivity.this, ReportCategoryActivity.class);
							}
							else {
								intent = new Intent(ReportPhotoActivity.this, ReportLocationActivity.class);
							}
							startActivity(intent);
					}
					else {
						Toast.makeText(ReportPhotoActivity.this, R.string.provide_photo, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(ReportPhotoActivity.this, R.string.provide_photo, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// previous button listener
		if (currentStepDisplayNumber > 1) {
			// The back handler finishes this activity after starting the login step, so the photo
			// screen is not left on the back stack.
			iv_back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ReportPhotoActivity.this, ReportLoginActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}
	}
	
	/**
	 * Creates the folder on first use and returns its absolute path; the camera writes its
	 * temporary file here.
	 */
	private String getExternalPhotoDirectory() {
		File photoDirectory = new File(Environment.getExternalStorageDirectory(), "Snap");
		if (!photoDirectory.exists())
			photoDirectory.mkdirs();
		return photoDirectory.getAbsolutePath();
	}
	
	/**
	 * Private app storage is the lasting home for captured photos.
	 */
	private String getInternalPhotoDirectory() {
		
		File photoDirectory = new File(getFilesDir(),"Snap");
		if (!photoDirectory.exists())
			photoDirectory.mkdirs();
		return photoDirectory.getAbsolutePath();
	}
	
	/**
	 * Mirrors getPhotoList with the same trial-dependent key; if serializing throws IOException,
	 * commit is not reached, the stored value stays unchanged and the method returns false.
	 */
	private boolean updatePhotoList() {
		
		SharedPreferences.Editor editor = prefs.edit();
		String photo_key;
		
		if (!((SnapApplication)getApplication()).isTrial)
			photo_key = "photo";
		else
			photo_key = "photo_trial";
		
		boolean complete = false;
		try {
			editor.putString(photo_key, ObjectSerializer.serialize(mPhotoList));
			editor.commit();
			complete = true;
		} catch (IOException e) {
			complete = false;
		}
		
		return complete;
	}
	
	
	protected void displaySavedContent() {
		getPhotoList();
		displayScaledPhoto();
	}
	
	
	/**
	 * Shows the last element of mPhotoList; a null bitmap from the decoder leaves the previous
	 * image in place, but the count is still updated.
	 */
	private void displayScaledPhoto() {
		
        TextView tv_number = (TextView) findViewById(R.id.tv_number);
        
        if (!mPhotoList.isEmpty()) {
        	
        	Log.d(TAG, "Photo updated");
        	
        	String photo_uri = mPhotoList.get(mPhotoList.size()-1);
        	Bitmap bmp;
        	
        	bmp = Utils.decodeBitmapWithRightOrientation(photo_uri, IMAGE_DIMENSION_LIMIT);

        	if (bmp != null) {
    			mFont = Typeface.createFromAsset(getAssets(), "fonts/PortagoITC_TT.ttf");
    			iv_photo.setImageBitmap(bmp);
    		}
        	
        	tv_number.setText(String.valueOf(mPhotoList.size()));
            tv_number.setVisibility(View.VISIBLE);
            
            iv_take_photo.setImageResource(R.drawable.bt_takenewphoto);
        	
		}
        else {
        	
        	 // With an empty list the counter is hidden and the thumbnail cleared.
        	 tv_number.setVisibility(View.GONE);
        	 iv_photo.setImageDrawable(null);
        }
      
	}

}
