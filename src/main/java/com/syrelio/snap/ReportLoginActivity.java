/*
 * Collects the reporter's name, email and phone on the report's first step, then moves on to the
 * photo step. onResume pre-fills the fields from preferences and saveUserDetails writes them back.
 * Trial mode reads and writes separate "_trial" keys, so trial and full details are kept apart.
 * The next button runs validate first, then saves, then starts ReportPhotoActivity, so an invalid
 * form is never stored. A hint overlay always appears in trial mode; otherwise it appears only on
 * the first visit.
 */
package com.syrelio.snap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syrelio.snap.helper.Utils;

public class ReportLoginActivity extends ReportActivity {
	
	private static final String TAG = "ReportLoginActivity"; 
	private EditText tv_login_name, tv_login_email, tv_login_phone;
	
	public void setActivityInfo() {
		activity_id = REPORT_LOGIN_ACTIVITY;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		String mName, mEmail, mPhone;
		
		// The key set chosen here must match the one in saveUserDetails, or the pre-fill would
		// show the other mode's data.
		if (!((SnapApplication)getApplication()).isTrial) {
			mName = prefs.getString("name", null);
			mPhone = prefs.getString("phone", null);
			mEmail = prefs.getString("email", null);
		}
		else {
			mName = prefs.getString("name_trial", null);
			mPhone = prefs.getString("phone_trial", null);
			mEmail = prefs.getString("email_trial", null);
		}
		
		// A null value means nothing was saved yet, so the field keeps its current text.
		if (mName != null)
			tv_login_name.setText(mName);
		if (mPhone != null)
			tv_login_phone.setText(mPhone);
		if (mEmail != null)
			tv_login_email.setText(mEmail);
		
	}
	
	protected void initializeViews() {
		
		tv_login_name = (EditText) findViewById(R.id.tv_login_name);
		tv_login_email = (EditText) findViewById(R.id.tv_login_email);
		tv_login_phone = (EditText) findViewById(R.id.tv_login_phone);
		
		View overlay = findViewById(R.id.overlay);
		
		// The null check lets layouts without an overlay view skip the hint entirely.
		if (overlay != null) {
			
			if (((SnapApplication)getApplication()).isTrial) {
				overlay.setVisibility(View.VISIBLE);
			}
			else {
				// The flag is committed at once, so the overlay shows only on the first non-trial
				// visit; trial visits never set it.
				if (!prefs.getBoolean("login_first_launch", false)) {
					overlay.setVisibility(View.VISIBLE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("login_first_launch", true);
					editor.commit();
				}
				else
					overlay.setVisibility(View.GONE);
			}
		
			// Tapping hides the overlay for this visit only; nothing is stored.
			overlay.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					v.setVisibility(View.GONE);
				}
			});
			
		}
	}

	@Override
	protected void displaySavedContent() {
	}

	protected void setNavButtonsClickListener() {

		// Falls back to MAX_STEPS when no total was stored; this screen is always shown as step 1.
		int maxSteps = prefs.getInt("total_report_steps", MAX_STEPS);
		setPreviousButtonImage(1);
		setNextButtonImage(1, maxSteps);
		
		View iv_next = findViewById(R.id.iv_next);
		iv_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (validate()) {
					saveUserDetails();
					Intent intent = new Intent(ReportLoginActivity.this, ReportPhotoActivity.class);
					startActivity(intent);
				}
			}
		});
		
	}
	
	/**
	 * Fields are checked in the order name, email, phone, and only the first failure is reported;
	 * a bad name plus a bad email gives just the invalid_name toast.
	 */
	protected boolean validate() {
	
		boolean valid = true;
		String msg = "";
		
		if (!Utils.isValidName(tv_login_name.getText().toString())) {
			msg = getResources().getString(R.string.invalid_name);
			valid = false;
		}
		else if (!Utils.isValidEmail(tv_login_email.getText().toString())) {
			msg = getResources().getString(R.string.invalid_email);
			valid = false;
		}
		else if (!Utils.isValidPhoneNo(tv_login_phone.getText().toString())) {
			msg = getResources().getString(R.string.invalid_phone);
			valid = false;
		}
		
		if (!valid) {
			Toast.makeText(ReportLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
		
		return valid;
	}
	
	protected void saveUserDetails() {
		SharedPreferences.Editor editor = prefs.edit();
		
		if (!((SnapApplication)getApplication()).isTrial) {
			editor.putString("name", tv_login_name.getText().toString());
			editor.putString("email", tv_login_email.getText().toString());
			editor.putString("phone", tv_login_phone.getText().toString());
		}
		else {
			editor.putString("name_trial", tv_login_name.getText().toString());
			editor.putString("email_trial", tv_login_email.getText().toString());
			editor.putString("phone_trial", tv_login_phone.getText().toString());
		}
		
		// commit writes synchronously, so the values are stored before the next screen starts.
		editor.commit();
	}
	

}
