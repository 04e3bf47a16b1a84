package com.syrelio.snap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.helper.PreferenceUtils;
import com.syrelio.snap.helper.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Final screen of the report flow. It shows the issue id from the "_id" extra and offers a
 * one-time like.
 */
public class ReportAcknowledgeActivity extends ReportActivity{

	private static final String TAG = "ReportAcknowledgeActivity";
	ImageView iv_like;
	TextView tv_like;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate calls the three empty hooks below and, outside trial mode, stores
		// report_step = 11.
		super.onCreate(savedInstanceState);
		// clear previous report data as soon as acknowledgement is received
		PreferenceUtils.deleteCurrentIssueData(this);
		// display the issue id
		Bundle extras = getIntent().getExtras();
		String issue_id = null;
		if (extras != null) {
			issue_id = extras.getString("_id");
		}
		// Without an id the screen closes at once. Finishing inside onCreate skips onPause, so
		// HomeActivity is started here.
		if (issue_id == null) {
			Utils.startActivityIfNotExist(this, new Intent(this, HomeActivity.class));
			finish();
		}
		else {
			TextView tv_track_issue = (TextView) findViewById(R.id.tv_track_issue);
			tv_track_issue.setText(getString(R.string.acknowledge_issue2) + issue_id);
			
			// only set up the like button if an issue id was received
			iv_like = (ImageView) findViewById(R.id.iv_like);
			// Hiding the button on its first tap allows only one like per screen instance.
			iv_like.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// hide the like button and thank the user
					iv_like.setVisibility(View.GONE);
					((TextView) findViewById(R.id.tv_like)).setText(R.string.thank_liking);
					
					
					
					// The request runs off the main thread because Android rejects network calls
					// on it. The request sends no parameters.
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							String link = HttpHelper.STATISTICS_LIKE;
							ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							HttpHelper.sendRequestUsingPost(link, nameValuePairs);
						}
					});
					thread.start();
				}
			});
		}
	}

	@Override
	protected void initializeViews() {}

	@Override
	protected void setNavButtonsClickListener() {}

	@Override
	protected void displaySavedContent() {}

	@Override
	public void setActivityInfo() {
		activity_id = REPORT_ACKNOWLEDGE_ACTIVITY;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Only when leaving for good, not on a temporary pause, does the app return to
		// HomeActivity.
		if (this.isFinishing()) {
			Intent intent = new Intent(this, HomeActivity.class);
			Utils.startActivityIfNotExist(this, intent);
		}
	}

}
