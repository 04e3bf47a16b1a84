/*
 * Shows one previously submitted issue, looked up by the "_id" string in the launching intent's
 * extras; without that extra the screen closes at once. initializeViews queries the issue provider
 * for that row and copies its columns into fields. It then writes the photo value to default
 * shared preferences under "photo" and reads it back through getPhotoList, which deserializes it
 * as a list of paths and decodes the first one into the thumbnail. Tapping the thumbnail opens
 * PhotoActivity with its menu hidden.
 */
package com.syrelio.snap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.helper.ObjectSerializer;
import com.syrelio.snap.helper.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @access public
 * @description To View the details of the previously submitted issue
 * 
 */
public class ViewSubmittedIssueActivity extends SnapBaseActivity {

	private static final String TAG = "ViewSubmittedIssueActivity";
	private static final String MENU_VISIBLE = "menu_visible";

	private static final int DISPLAY_IMAGE_DIMENSION_LIMIT = 90;
	/**
	 * Single-slot selection-argument array for the "_id=?" query; slot 0 holds the issue id taken
	 * from the intent.
	 */
	private String[] arguments = new String[1];
	public static final String[] PROJECTION = { "_id", "photo_path",
			"created_time", "category", "description",
			"location" };

	/**
	 * Indexes into PROJECTION, so they must follow its column order; index 0 (_id) is not read.
	 */
	private static final int COL_PHOTO = 1;
	private static final int COL_DATE = 2;
	private static final int COL_CATEGORY = 3;
	private static final int COL_DESC = 4;
	private static final int COL_LOCATION_NAME = 5;

	/**
	 * These fields are filled from the cursor row; if the query returns no row they keep their
	 * defaults, so created_time stays 0 and the date is left blank.
	 */
	long created_time;
	String description;
	String photo_path;
	String category;
	String location;

	ArrayList<String> mPhotoList;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initializeViews();
	}

	/**
	 * To initialize views with cursor of an issue using _id from bundle
	 */

	private void initializeViews() {
		ImageView iv_photo = (ImageView) findViewById(R.id.iv_photo_summary);
		TextView tv_created = (TextView) findViewById(R.id.tv_created_time);
		TextView tv_category = (TextView) findViewById(R.id.tv_category_summary);
		TextView tv_location = (TextView) findViewById(R.id.tv_location_summary);
		TextView tv_description = (TextView) findViewById(R.id.tv_description_summary);

		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			arguments[0] = bundle.getString("_id");
		}

		if (arguments[0] == null) {
			finish();
		} else {
			// prefs must be assigned here, before getPhotoList runs, because that method reads the
			// value written just below.
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String where = "_id=?";
			Cursor cursor = getContentResolver().query(Issue.CONTENT_URI,
					PROJECTION, where, arguments, null);
			if (cursor.moveToFirst()) {
				created_time = cursor.getLong(COL_DATE);
				photo_path = cursor.getString(COL_PHOTO);
				category = cursor.getString(COL_CATEGORY);
				description = cursor.getString(COL_DESC);
				location = cursor.getString(COL_LOCATION_NAME);

			}

			// Store photo_path into shared preference
			SharedPreferences.Editor editor = prefs.edit();
			// getPhotoList deserializes exactly this value as an ArrayList of strings, so the
			// stored photo_path is treated as a serialized list of paths, not a single path.
			editor.putString("photo", photo_path);
			editor.commit();

			getPhotoList();
			if (photo_path != null) {

				// Only the first list entry is shown, decoded with the limit of 90.
				Bitmap photo = Utils.decodeBitmapWithRightOrientation(
						mPhotoList.get(0), DISPLAY_IMAGE_DIMENSION_LIMIT);
				if (photo != null) {
					iv_photo.setImageBitmap(photo);
				}
			}

			// display photo using PhotoActivity
			iv_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(ViewSubmittedIssueActivity.this,
							PhotoActivity.class);

					// No menu when viewing the photo of a submitted issue
					i.putExtra(MENU_VISIBLE, false);

					startActivity(i);

				}
			});

			if (category != null) {
				tv_category.setText(category);
			}

			if (location != null) {
				tv_location.setText(location);
			}

			if (description != null)
				tv_description.setText(description);

			String format = "dd-MM-yyyy";
			SimpleDateFormat sdf = new SimpleDateFormat(format);

			// A value of 0 counts as no timestamp; any other value is read as milliseconds and
			// shown as day-month-year separated by dashes.
			if (created_time != 0) {
				tv_created.setText(sdf.format(new Date(created_time)));
			}

			cursor.close();

		}

	}

	@Override
	public void setActivityInfo() {
		activity_id = VIEW_SUBMITTED_ISSUE_ACTIVITY;

	}

	/**
	 * Returns true when the stored "photo" value deserializes. On IOException, mPhotoList keeps
	 * its previous value and false is returned, and the caller ignores the result. The default
	 * passed to getString is never used, because contains is checked first.
	 */
	private boolean getPhotoList() {
		boolean saved = false;
		if (prefs.contains("photo")) {

			try {
				mPhotoList = (ArrayList<String>) ObjectSerializer
						.deserialize(prefs.getString(
								"photo",
								ObjectSerializer
										.serialize(new ArrayList<String>())));
				saved = true;
			} catch (IOException e) {
			}
		}

		return saved;

	}

}
