package com.syrelio.snap;

import android.os.Bundle;
import android.view.View;

/**
 * Reuses the login screen to let the user change their saved details.
 * The inputs are validated and saved.
 * 
 */
public class ChangeUserDetailsActivity extends ReportLoginActivity {
	
	/**
	 * findViewById needs the content view, so the save listener is attached only after
	 * super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setButtonClickListener();
	}

	@Override
	public void setActivityInfo() {
		activity_id = CHANGE_USER_ACTIVITY;
	}

	@Override
	protected void saveCurrentStep() {
		//do nothing
	}

	@Override
	protected void setNavButtonsClickListener() {
		//do nothing the change details activity has only save button
	}
	
	private void setButtonClickListener() {
		//save the user details
		View bt_save = findViewById(R.id.bt_save);
		bt_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While validate() fails, nothing is saved and the screen stays open.
				if(validate()) {
					saveUserDetails();
					finish();
				}
			}
		});
	}
}
