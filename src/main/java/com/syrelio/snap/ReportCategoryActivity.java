/*
 * Lets the user pick an issue category from a list stored in preferences as JSON, shows it in a
 * text view, and saves the choice with its id when the screen pauses. The base onCreate runs
 * initializeViews, setNavButtonsClickListener and displaySavedContent first, so tv_category exists
 * before any of them read it. This class then parses the list and wires the picker dialog. Trial
 * mode writes and reads separate "_trial" keys, so trial input is stored apart from a real report.
 */
package com.syrelio.snap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.snap.helper.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportCategoryActivity extends ReportActivity {
	
	/**
	 * Starts as one empty entry, so the picker still has an item if loadCategoryList fails and
	 * leaves this array unchanged.
	 */
	public String[] category_list = {""};
	/**
	 * Maps each category name to its id. loadCategoryList builds it, and onPause reads it to store
	 * the id next to the name.
	 */
	public HashMap<String, String> category_map;
	private static final String ID_JSON = "Id";
	private static final String CATEGORY_JSON = "Name";
	private TextView tv_category;

	@Override
	public void setActivityInfo() {
		activity_id = REPORT_CATEGORY_ACTIVITY;	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setCategoryOnclickListener, because the dialog's adapter is built over
		// whatever array category_list holds at that moment; loading afterwards would leave the
		// dialog showing the old array.
		loadCategoryList();
		setCategoryOnclickListener();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = prefs.edit();
		
		// The displayed text is what gets saved, so a category restored from preferences is
		// written back even if the user never reopens the picker.
		String category = (String) tv_category.getText();
		if (!((SnapApplication) getApplication()).isTrial) {
			editor.putString("category", category);
			
			if (category_map != null) {
				// A name that is not in the map, for instance when the list failed to parse, gives
				// null here.
				editor.putString("category_id", category_map.get(category));
			}
		}
		else {
			editor.putString("category_trial", category);
			
			if (category_map != null) {
				editor.putString("category_id_trial", category_map.get(category));
			}
		}
		
		editor.commit();
	}

	@Override
	protected void initializeViews() {
		tv_category = (TextView) findViewById(R.id.tv_category);
		ScrollView sv = (ScrollView) findViewById(R.id.sv_submitted_details);
		sv.fullScroll(View.FOCUS_UP);
		final View overlay = findViewById(R.id.overlay);
		
		if (((SnapApplication) getApplication()).isTrial) {
			overlay.setVisibility(View.VISIBLE);
		}
		else {
			// The flag is set on the first non-trial visit, so the overlay shows once; in trial
			// mode it shows every time and the flag is left untouched.
			boolean category_first_launch = prefs.getBoolean("category_first_launch", false);
			if (!category_first_launch) {
				overlay.setVisibility(View.VISIBLE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("category_first_launch", true);
				editor.commit();
			}
			else {
				overlay.setVisibility(View.GONE);
			}
		}
		overlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				overlay.setVisibility(View.GONE);
			}
		});
	}
	
	private void setCategoryOnclickListener() {
		// The builder is kept and shown again on each tap of the category bar, so the same list
		// and click handler are reused.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,R.layout.category_item,category_list);
		builder.setTitle(R.string.types_of_issues).setAdapter(mAdapter,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The picked position indexes category_list directly, which works because
						// the adapter wraps that same array.
						tv_category.setText(category_list[which]);
					}
				});
		
		View category_layout = findViewById(R.id.category_bar);
		category_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// show the category list
				builder.show();
			}
		});
	}

	@Override
	protected void setNavButtonsClickListener() {
		
		// Maps this screen's id onto the step count of the current flow. For example, with 5 total
		// steps the adjustment is 1, so an activity_id of 4 shows as step 3 of 5; with the default
		// of 6 the id is used as is.
		int total_step_no = prefs.getInt("total_report_steps", MAX_STEPS);
		int adjustment = MAX_STEPS - total_step_no;
		int adjusted_step_no = activity_id - adjustment;
		setPreviousButtonImage(adjusted_step_no);
		setNextButtonImage(adjusted_step_no, total_step_no);	
		
		View iv_next = findViewById(R.id.iv_next);
		View iv_back = findViewById(R.id.iv_back);
		
		// set onclick listeners
		iv_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Verify that all mandatory fields are entered
				if (tv_category.getText().length() > 0) {
					// Only a non-empty category moves on to the location step; otherwise a toast
					// asks for one and the screen stays.
					Intent intent = new Intent(ReportCategoryActivity.this, ReportLocationActivity.class);
					startActivity(intent);
				}
				else {
					Toast.makeText(ReportCategoryActivity.this, R.string.select_category, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Return to ReportPhotoActivity
				Intent intent = new Intent(ReportCategoryActivity.this, ReportPhotoActivity.class);
				// This screen finishes after starting the photo step, so going back from there
				// does not return here.
				Utils.startActivityIfNotExist(ReportCategoryActivity.this, intent);
				finish();
			}
		});
		
	}

	@Override
	protected void displaySavedContent() {
		// Fills the text view with the last saved choice so a returning user sees it; nothing is
		// set if no choice was saved.
		if (!((SnapApplication) getApplication()).isTrial) {
			String category = prefs.getString("category", null);
			if (category != null) {
				tv_category.setText(category);
			}
		}
		else {
			String category = prefs.getString("category_trial", null);
			if (category != null) {
				tv_category.setText(category);
			}
		}
		
	}
	
	private boolean loadCategoryList() {
		boolean retEntries = true;
		try { // loads data from SharedPreferences in the user device
			String category_data = prefs.getString("category_list", "");
			// The map is replaced before parsing, so a failure leaves it empty or holding only the
			// entries read before the failure, while category_list keeps its previous array.
			category_map = new HashMap<String, String>();
			// Expects an array of objects with "Name" and "Id" strings. The empty default is not
			// valid JSON, so with no stored list the constructor throws and the method returns
			// false.
			JSONArray category_array = new JSONArray(category_data);
			String[] mList = new String[category_array.length()]; // Create the mList according to size of the stored list
			
			for (int i = 0 ; i < category_array.length() ; ++i) {
				// Loop to read the stored categories
				JSONObject category_object = category_array.optJSONObject(i);
				String category = category_object.optString(CATEGORY_JSON);
				String category_id = category_object.optString(ID_JSON);
				mList[i] = category;
				category_map.put(category, category_id);
			}
			this.category_list = mList; // Assign it to the global string
		} catch (Exception e) {
			// No valid data in the SharedPreferences
			retEntries = false;
		}
		
		return retEntries;
	}
}
