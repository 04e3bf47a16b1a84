package com.syrelio.snap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.syrelio.snap.fragment.PhotoFragment;
import com.syrelio.snap.helper.ObjectSerializer;
import com.syrelio.snap.helper.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the stored photo paths in a pager and, when the menu is enabled, lets the user replace or
 * delete the photo on screen. The list is kept in shared preferences under "photo", or
 * "photo_trial" in trial mode.
 */
public class PhotoActivity extends FragmentActivity {
	
	private static final String TAG = "PhotoActivity";
	private static final String MENU_VISIBLE = "menu_visible";
	private static final String CURRENT_PHOTO = "current_photo";
	private static final String TEMP_PHOTO = "temp_photo";
	private static final int MAX_PHOTOS = 3;
	private static final int SELECT_PHOTO_REQUEST = 11;
	private static final int TAKE_PHOTO_REQUEST = 10;
	
	private ArrayList<String> mPhotoList = new ArrayList<String>();
	private int mCurrentPhoto; // Photo that user clicked on MainActivity(0-2)
	SharedPreferences prefs;
	private boolean mMenuVisible;
	private ViewPager mPager;
	private PhotoPagerAdapter mAdapter;
	private String temp_photo_path;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) { // statement is safeguard in case extras is null pointer value
			// A missing key reads as false, so the menu stays hidden unless the caller passes
			// true.
			mMenuVisible = extras.getBoolean(MENU_VISIBLE);
			mCurrentPhoto = extras.getInt(CURRENT_PHOTO,0);
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Must run before the adapter is built, because getCount() and getItem() read mPhotoList
		// directly.
		getPhotoList();
		mPager = (ViewPager) findViewById(R.id.viewpager);
		mAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(mCurrentPhoto);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		getMenuInflater().inflate(R.menu.photoactivity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Re-read from the pager because the user may have swiped since onCreate. The delete and
		// replace paths below index the list with this value.
		mCurrentPhoto = mPager.getCurrentItem();
		switch ( item.getItemId() ) {
		
		case R.id.mi_take_photo:
			takePhoto();
			break;
			
		case R.id.mi_choose_photo:
			choosePhoto();
			break;
			
		case R.id.mi_delete:
			if (!mPhotoList.isEmpty()) {
				// Removing by index shifts every later photo down by one slot.
				mPhotoList.remove(mCurrentPhoto);
				updatePhotoList();
				finish();
			}
			
			// When the last photo is deleted, the activity only finishes and is not reopened.
			if (!mPhotoList.isEmpty()) {
				startActivity(getIntent());
			}
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return mMenuVisible; // The menu is only shown when the caller asked for it
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Writes the in-memory list back on every pause, even if nothing changed.
		updatePhotoList();
		Log.d(TAG,"onResume");
	}

	/**
	 * The adapter is never notified of list changes. Edits become visible by finishing and
	 * restarting the activity.
	 */
	class PhotoPagerAdapter extends FragmentPagerAdapter {

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PhotoFragment.newInstance(mPhotoList.get(position));
		}

		@Override
		public int getCount() {
			return mPhotoList.size();
		}
	}
	
	/**
	 * Returns true only when the key exists and deserializes. Otherwise mPhotoList keeps its
	 * previous value, which is the initial empty list on first load.
	 */
	private boolean getPhotoList() {
		String photo_key;
		
		if (!((SnapApplication) getApplication()).isTrial) {
			photo_key = "photo";
		}
		else {
			photo_key = "photo_trial";
		}

		boolean successGetPhotoList = false;
		if (prefs.contains(photo_key)) { // Attempt to load existing photo path list
			try {
				mPhotoList = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString(photo_key, ObjectSerializer.serialize(new ArrayList<String>())));
				successGetPhotoList = true;
			} catch (IOException e) {
				// Keep the current list if the stored one cannot be read
			}
		}

		return successGetPhotoList;
	}
	
	/**
	 * Replaces the whole stored list with the serialized mPhotoList; commit() writes
	 * synchronously. Returns false only if serialization throws.
	 */
	private boolean updatePhotoList() {
		SharedPreferences.Editor editor = prefs.edit();
		String photo_key;
		
		if (!((SnapApplication) getApplication()).isTrial) {
			photo_key = "photo";
		}
		else {
			photo_key = "photo_trial";
		}

		boolean successUpdatePhotoList = false;
		try {
			editor.putString(photo_key, ObjectSerializer.serialize(mPhotoList));
			editor.commit();
			successUpdatePhotoList = true;
		} catch (IOException e) {
			// Report failure through the return value
		}

		return successUpdatePhotoList;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keeps the menu flag, and the photo and file of a pending capture, when the activity is
		// recreated by the system.
		savedInstanceState.putBoolean(MENU_VISIBLE, mMenuVisible);
		savedInstanceState.putInt(CURRENT_PHOTO, mCurrentPhoto);
		savedInstanceState.putString(TEMP_PHOTO, temp_photo_path);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMenuVisible = savedInstanceState.getBoolean(MENU_VISIBLE);
		mCurrentPhoto = savedInstanceState.getInt(CURRENT_PHOTO);
		temp_photo_path = savedInstanceState.getString(TEMP_PHOTO);
	}
	
	/**
	 * Utility method to choose a photo using an Intent
	 */
	private void choosePhoto() {
		// The picker returns a content Uri. onActivityResult resolves it to a file path through
		// MediaStore.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, SELECT_PHOTO_REQUEST);
	}
	
	/**
	 * Utility method to take photo using camera app
	 */
	private void takePhoto() {
		Time mTime = new Time();
		mTime.setToNow();
		
		File mFile = new File(getExternalPhotoDirectory(), mTime.toMillis(false) + ".jpg" ); // "Snap" will be the directory name of Snap app files (including photos)
        Uri fileUri = Uri.fromFile(mFile); // file name is created dynamically for taken photos using time lapsed since 1st January 1970 (in millisec)
        
        // store the absolute path here
        temp_photo_path = mFile.getAbsolutePath();
        Log.e("SNAP", temp_photo_path);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // the camera result is saved into the file so that the photo is not loaded into memory
		startActivityForResult(intent, TAKE_PHOTO_REQUEST);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case TAKE_PHOTO_REQUEST:
			    if (resultCode == RESULT_OK) {
			    	// The camera wrote to the external file. That file is copied into private
			    	// storage, and the stored path points at the copy.
			    	String internalPath = copyPhotoToInternal(temp_photo_path);
			    	// set() only replaces an existing slot and never appends, so mCurrentPhoto
			    	// must be below the list size. A failed copy keeps the old photo.
			    	if (internalPath.length() > 0)
			    		mPhotoList.set(mCurrentPhoto, internalPath);		// Overwrite an existing path
			    	updatePhotoList();			// save to prefs
			    	finish();					// finish current and
			    	Intent i = getIntent();		// recreate activity to reflect changes
			    	// Reopens the pager on the photo just replaced. getIntent() keeps the original
			    	// extras, including MENU_VISIBLE.
			    	i.putExtra(CURRENT_PHOTO, mCurrentPhoto);
			    	startActivity(i);
			    }
				break;
			case SELECT_PHOTO_REQUEST:
				if (resultCode == RESULT_OK) {
					Uri photoUri = data.getData();
		            // Get the path from the Uri
		            String[] filePathColumn =  { MediaStore.Images.Media.DATA };
		            // Picked photos are stored by their MediaStore file path and are not copied
		            // into private storage, unlike photos taken with the camera.
		            Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
		            cursor.moveToFirst();
		            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		            String photo_path = cursor.getString(columnIndex);
		            mPhotoList.set(mCurrentPhoto, photo_path); // Overwrite an existing path
		            cursor.close();
		            updatePhotoList(); // Update the entire list to SharedPreferences
		            // Refresh the activity to reflect changes
		            finish();
		            Intent i = getIntent();
		            i.putExtra(CURRENT_PHOTO, mCurrentPhoto);
		            startActivity(i);
				}
				break;
		}
	}
	
	/**
	 * Utility method to copy files from sd card to internal storage
	 * @param temp_path Path of photo
	 * @return Will return the resulting path if file is successfully copied, else return empty string
	 */
	private String copyPhotoToInternal(String temp_path) {
		// The copy keeps the original file name, so the internal file for "X.jpg" is Snap/X.jpg
		// under getFilesDir().
		String internalPath = ""; // Will return empty string if copyfile fails
		String dirInternal = getInternalPhotoDirectory();
		File externalFile = new File(temp_path);
		String filename = externalFile.getName();
		File internalFile = new File(dirInternal,filename);
		if (Utils.copyFile(temp_path, internalFile.getAbsolutePath())) {
			internalPath = internalFile.getAbsolutePath();
			// The external original is removed only after the copy reports success.
			externalFile.delete(); // Delete the file in the sd card
		}
		return internalPath;
	}
	
	/**
	 * Create directory for the photos taken in user device's SD Card.
	 * The photos are shared with all apps.
	 * If user uninstalls the app, the directory will be still remain in the device
	 * 
	 * @return The directory path of photos
	 */
	private String getExternalPhotoDirectory() {
		// "Snap" directory at the root of the external storage
	    File mediaStorageDir = new File(
	    		Environment.getExternalStorageDirectory(), "Snap" );
	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()) {
	        mediaStorageDir.mkdirs();
	    }
	    return mediaStorageDir.getAbsolutePath();
	    
	}
	
	/**
	 * Create a directory for the photos into app's internal storage
	 * The photos will be deleted when the user uninstalls the app
	 * 
	 * @return The directory path of photos
	 */
	private String getInternalPhotoDirectory() {
		// "Snap" directory inside the app's private files directory
	    File mediaStorageDir = new File(
	    		getFilesDir(), "Snap" );
	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()) {
	        mediaStorageDir.mkdirs();
	    }
	    return mediaStorageDir.getAbsolutePath();
	    
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    Log.d(TAG,"onResume");
	}

}
