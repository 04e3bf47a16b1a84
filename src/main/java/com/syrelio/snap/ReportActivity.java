package com.syrelio.snap;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;

/**
 * Base for the report step screens. Subclasses set activity_id in setActivityInfo(), and the
 * navigation images use it as the step number.
 */
public abstract class ReportActivity extends SnapBaseActivity { // 3 abstract methods required to be implemented by subclass
	
	protected abstract void initializeViews();
	protected abstract void setNavButtonsClickListener();
	protected abstract void displaySavedContent();
	
	SharedPreferences prefs;
	
	/**
	 * This is the maximum number of steps required for full report.<br>
	 * Refer to {@link #setPreviousButtonImage} and {@link #setNextButtonImage} methods for details
	 */
	public static final int MAX_STEPS = 6;
	
	/**
	 * This is the minimum number of steps required for full report
	 */
	public static final int MIN_STEPS = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Order matters: initializeViews binds the views that the nav listeners and
		// displaySavedContent use.
		initializeViews();
		setNavButtonsClickListener();
		displaySavedContent(); // Of the activity, if any
		
		// In trial mode the saved resume step is left untouched.
		if (!((SnapApplication) getApplication()).isTrial) {
			saveCurrentStep();
		}

		// see setActivityInfo() of individual activity classes
	}
	
	protected void saveCurrentStep() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("report_step", activity_id);
		editor.commit();
	}
	
	/**
	 * Sets the navigation buttons to previous button from an image to highlighted colors<br>
	 * This action signifies that the user had progressed to another activity
	 * 
	 * @param step Reference uses {@link #MAX_STEPS}. Subclass should define how many MAX_STEPS is required
	 */
	protected void setPreviousButtonImage(int step) {
		// Steps outside 1..6 leave the image unchanged.
		ImageView previous_bt_iv = (ImageView) findViewById(R.id.iv_back);
		switch(step) {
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
	
	/**
	 * Sets the navigation buttons to next button from an image to highlighted colors<br>
	 * This action signifies that the user had progressed to another activity
	 * 
	 * @param current_step_no Reference uses {@link #MAX_STEPS}. Gets the current step. Subclass should define how many MAX_STEPS is required
	 * @param total_step_no Reference uses {@link #MAX_STEPS}. Gets the total number of steps. Subclass should define how many MAX_STEPS is required
	 */
	protected void setNextButtonImage(int current_step_no, int total_step_no) {
		ImageView next_bt_iv = (ImageView) findViewById(R.id.iv_next);
		// On the last step the button shows the submit image for that total. Totals outside 4..6
		// leave the image unchanged.
		if (total_step_no == current_step_no) {
			switch(total_step_no) {
			case 4:
				next_bt_iv.setImageResource(R.drawable.report_submit_step_4);
				break;
			case 5:
				next_bt_iv.setImageResource(R.drawable.report_submit_step_5);
				break;
			case 6:
				next_bt_iv.setImageResource(R.drawable.report_submit_step_6);
				break;
			}
		}
		else {
			switch(total_step_no) {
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

	}

}
