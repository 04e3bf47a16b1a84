/*
 * Collects the free-text description of the report, restores it when the screen is created and
 * saves it under a normal or trial key on every pause. The base onCreate calls initializeViews
 * before displaySavedContent, so et_description is set before saved text is put into it. Next
 * needs non-empty text and leads to the submit screen; back returns to the location screen.
 */
package com.syrelio.snap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syrelio.snap.helper.Utils;

public class ReportDescriptionActivity extends ReportActivity {

	EditText et_description;
	
	@Override
	public void setActivityInfo() {
		activity_id = REPORT_DESCRIPTION_ACTIVITY;	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = prefs.edit();
		
		if (!((SnapApplication) getApplication()).isTrial) {
			// Saved even when empty, so clearing the field also clears the stored description.
			editor.putString("description", et_description.getText().toString());
		}
		else {
			editor.putString("description_trial", et_description.getText().toString());
		}
		
		editor.commit();
	}

	@Override
	protected void initializeViews() {
		et_description = (EditText) findViewById(R.id.et_description);
		final View overlay = findViewById(R.id.overlay);
		
		if (((SnapApplication) getApplication()).isTrial) {
			overlay.setVisibility(View.VISIBLE);
		}
		else {
			// Set on the first non-trial visit so the help overlay appears only once; trial mode
			// shows it each time without touching the flag.
			boolean description_first_launch = prefs.getBoolean("description_first_launch", false);
			if (!description_first_launch) {
				overlay.setVisibility(View.VISIBLE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("description_first_launch", true);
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

	@Override
	protected void setNavButtonsClickListener() {
		
		// Same step mapping as the other report screens: the id is lowered by the number of steps
		// the flow skips, e.g. 6 - 5 = 1 when the flow has 5 steps.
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
				if (et_description.getText().length() > 0) {
					// Only reached with non-empty text; an empty field shows a toast and stays on
					// this screen.
					Intent intent = new Intent(ReportDescriptionActivity.this, ReportSubmitActivity.class);
					startActivity(intent);
				}
				else {
					Toast.makeText(ReportDescriptionActivity.this, R.string.provide_title_description, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Return to ReportLocationActivity
				Intent intent = new Intent(ReportDescriptionActivity.this, ReportLocationActivity.class);
				Utils.startActivityIfNotExist(ReportDescriptionActivity.this, intent);
				// Finishing after starting the location screen keeps this screen from piling up in
				// the back stack.
				finish();
			}
		});
		
	}

	@Override
	protected void displaySavedContent() {
		String description = null;
		if (!((SnapApplication) getApplication()).isTrial) {
			description = prefs.getString("description", null);
		}
		else {
			description = prefs.getString("description_trial", null);
		}
		// A null from preferences means nothing was saved, so the field keeps its layout default.
		if (description != null) {
			et_description.setText(description);
		}	
	}
	
}
