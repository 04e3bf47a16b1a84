/*
 * Shows one subscriber issue and lets the subscriber acknowledge it. onCreate takes the issue id
 * and company name from the intent extras and finishes at once if the name is missing; otherwise
 * displayViews reads the issue's row from the content provider, fills the text views, loads the
 * thumbnail through SuperCache and wires the photo and action buttons. A cached thumbnail is
 * decoded on the UI thread, while a missing one is downloaded on a worker thread and posted back
 * through the handler. Acknowledging runs UpdateIssueAsyncTask, which posts the new status to the
 * server and, on success, marks the local row Acknowledged and disables the button.
 */
package com.syrelio.snap;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.helper.SuperCache;
import com.syrelio.snap.helper.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SubscriberIssueDetailsActivity extends SubscriberBaseActivity
{
	public static final String ISSUE_ID = "issue_id";

	// Final variables
	private static final String TAG = "IssueDetail";
	/**
	 * Numeric status sent to the server on acknowledgement; the local row is given the text
	 * "Acknowledged" instead.
	 */
	private static final int ACTION_TAKEN = 1;
	/**
	 * Size limit passed to both the cached-file decode and the download.
	 */
	private static final int THUMBNAIL_BITMAP_LIMIT_DIMENSION = 60;

	// JSON parameters
	private static final String PARAM_STATUS = "status";
	private static final String PARAM_ISSUE_ID = "issueId";
	private static final String PARAM_SUBSCRIBER_ID = "subscriberId";
	private static final String PARAM_NOTE_STATUS = "noteOnStatus";
	private static final String PARAM_SESSION_TOKEN = "sessionToken";
	private static final String STATUS_JSON = "Status";

	/**
	 * Created in onCreate on the UI thread, so runnables posted from the download thread run where
	 * views may be touched.
	 */
	private Handler handler;
	/**
	 * getLong returns 0 when the extra is absent, so an intent that has a company name but no id
	 * queries row 0.
	 */
	private long issue_id = 0L;
	private String company_name = null;

	private TextView tv_company_name;
	private EditText et_noteStatus;
	private ProgressDialog pd;
	private ImageView iv_actiontaken, iv_photo_detail;
	private ProgressBar progressBar;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new Handler();
		// get the data from intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			issue_id = extras.getLong(ISSUE_ID);
			company_name = extras.getString("company_name");
		}

		// prefs and the views are set up only on the branch below, and after finish() nothing else
		// in onCreate uses them.
		if (company_name == null) // Fail to retrieve company's name, then end
									// this activity
		{
			this.finish();
		}
		else
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			displayViews();
		}
	}

	@Override
	public void setActivityInfo()
	{
		activity_id = SUBSCRIBER_ISSUEDETAILS_ACTIVITY;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (pd != null)
			pd.dismiss();

		// Runs on every stop, whether or not this screen added anything to the cache.
		SuperCache.getInstance().saveCachePrefs(this);
	}

	// Display views in this activity
	private void displayViews()
	{
		iv_actiontaken = (ImageView) findViewById(R.id.iv_action_taken);
		iv_photo_detail = (ImageView) findViewById(R.id.iv_photo_detail);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		ScrollView sv_issuedetail = (ScrollView) findViewById(R.id.sv_issue_details);

		et_noteStatus = (EditText) findViewById(R.id.et_description);
		// Clearing focus and then scrolling the view to the top keeps the details at their start
		// when the screen opens.
		et_noteStatus.clearFocus();

		sv_issuedetail.fullScroll(View.FOCUS_UP);
		sv_issuedetail.requestChildFocus(et_noteStatus, iv_photo_detail);

		final TextView tv_description = (TextView) findViewById(R.id.tv_description);
		TextView tv_case = (TextView) findViewById(R.id.tv_case);
		tv_company_name = (TextView) findViewById(R.id.tv_company_name);
		tv_company_name.setText(company_name);

		// Query the cursor with the issue id
		String[] PROJECTION =
		{ "_id", "description", "thumbnail_url",
				"photo_path", "status" };
		// The column order matters, because the reads below use indexes 0 to 4 in this order: id,
		// description, thumbnail url, photo path, status.
		Cursor cursor = getContentResolver().query(
				Issue.CONTENT_SUBSCRIBER_URI, PROJECTION, "_id = ?",
				new String[]
				{ String.valueOf(issue_id) }, null);

		// When no row matches, the text views and buttons are left unset, and the cursor is still
		// closed below.
		if (cursor.moveToFirst())
		{
			tv_case.setText(cursor.getLong(0) + "");
			// Newlines are changed to <br> because Html.fromHtml treats them as plain whitespace.
			// For example, "a\nb" shows on two lines after the bold label.
			tv_description.setText(Html.fromHtml("<b>Description:</b> "
					+ cursor.getString(1).replace("\n", "<br>")));

			String thumbnail_url = cursor.getString(2);
			displayThumbnail(thumbnail_url);
			
			final String photo_url = cursor.getString(3);
			final String status = cursor.getString(4);

			iv_photo_detail.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(
							SubscriberIssueDetailsActivity.this,
							SubscriberPhotoViewActivity.class);
					intent.putExtra("photo_path", photo_url);
					startActivity(intent);	
				}
			});
			
			// if the status is not yet acknowledged
			if (!status.equals("Acknowledged"))
			{
				// Any status other than exactly "Acknowledged" leaves the button active, and a
				// click starts the update task.
				iv_actiontaken.setImageResource(R.drawable.bt_acknowledged_normal);
				iv_actiontaken.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Update the issue on server and local database
						new UpdateIssueAsyncTask().execute();
					}
				});
			}
			else
			{
				// An already acknowledged issue gets the disabled image with no click listener,
				// and its note field is hidden.
				iv_actiontaken.setImageResource(R.drawable.bt_acknowledged_disabled);
				et_noteStatus.setVisibility(View.GONE);
			}
		}
		
		cursor.close();
	}

	/**
	 * Checks the cache while holding the SuperCache lock. On a hit it decodes the file on the UI
	 * thread and returns; if that decode gives null, the view keeps its old image and no download
	 * is tried. On a miss it shows the progress bar and downloads on a new thread.
	 */
	private void displayThumbnail(final String url)
	{

        // Get the singleton of the cache.
        final SuperCache superCache = SuperCache.getInstance();
        synchronized (superCache)
        {
            // Get the file.
            final File f = superCache.getFile(url);
            // If the cache has the url, load the thumbnail from the cached file.
            if(superCache.hasCacheItem(url)) {
                final Bitmap thumbnail = Utils
                        .decodeBitmapWithRightOrientation(f.getAbsolutePath(),
                                THUMBNAIL_BITMAP_LIMIT_DIMENSION);
                if(thumbnail != null) {
                    iv_photo_detail.setImageBitmap(thumbnail);
                }
                return;
            }
        }

		// Reached only on a cache miss; the posted runnable hides the bar again whether or not the
		// download returned a bitmap.
		progressBar.setVisibility(View.VISIBLE);

		new Thread(new Runnable()
		{

			public void run()
			{

                // The download runs outside the lock, so the UI thread is not held up by the
                // network call.
                Bitmap bitmap = superCache.downloadBitmapToCache(url,
                        THUMBNAIL_BITMAP_LIMIT_DIMENSION);
				// Views may only be changed on the UI thread, so the result is posted through the
				// handler.
				handler.post(new Runnable()
				{
					public void run()
					{
						synchronized (superCache)
						{
							progressBar.setVisibility(View.GONE);
							if(bitmap != null) {
								iv_photo_detail.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Acknowledges the issue on the server and then in the local database, showing a blocking
	 * dialog while the request runs.
	 */
	private class UpdateIssueAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Show progress dialog
			pd = new ProgressDialog(SubscriberIssueDetailsActivity.this);
			pd.setMessage(getString(R.string.progress_dialog_updating_message));
			// Not cancelable, so the user cannot dismiss it while the request is in flight.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Make the server connection
				String noteOnStatus = et_noteStatus.getText().toString();

				// Preferences are read again here rather than from the prefs field. A missing
				// token is sent as null and a missing id as 0.
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(SubscriberIssueDetailsActivity.this);
				final String sessionToken = prefs.getString(
						"session_token", null);
				final long subscriber_id = prefs
						.getLong("subscriber_id", 0);

				List<NameValuePair> entity_list = new ArrayList<NameValuePair>(
						2);
				entity_list.add(new BasicNameValuePair(PARAM_SUBSCRIBER_ID, subscriber_id + ""));
				entity_list.add(new BasicNameValuePair(PARAM_ISSUE_ID, issue_id + ""));
				entity_list.add(new BasicNameValuePair(PARAM_STATUS, ACTION_TAKEN + ""));
				entity_list.add(new BasicNameValuePair(PARAM_NOTE_STATUS, noteOnStatus));
				entity_list.add(new BasicNameValuePair(PARAM_SESSION_TOKEN, sessionToken));

				String result = HttpHelper.sendRequestUsingPost(
						HttpHelper.UPDATE_ISSUE_REQUEST,
						entity_list);

				JSONObject jobj = new JSONObject(result);
				String status = jobj.optString(STATUS_JSON);

				// Only an exact "Success" updates the local row; any other status or an exception
				// leaves the database unchanged.
				if (status.equals("Success"))
				{
					// Also update the information in the database
					ContentValues value = new ContentValues();
					value.put("_id", issue_id);
					value.put("status", "Acknowledged");
					// Updates the row matched by id; the _id put into the values is that same id.
					getContentResolver().update(
							Issue.CONTENT_SUBSCRIBER_URI,
							value,
							"_id = ?",
							new String[]
							{ String.valueOf(issue_id) });
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			if (pd != null)
				pd.dismiss();

			if (!result)
			{
				Toast.makeText(SubscriberIssueDetailsActivity.this,
						getString(R.string.updating_fail), Toast.LENGTH_LONG)
						.show();
			}
			else
			{
				Toast.makeText(SubscriberIssueDetailsActivity.this,
						getString(R.string.updating_succeed), Toast.LENGTH_LONG).show();
				
				// After success the button and note field are put into the same state displayViews
				// shows for an issue that is already acknowledged.
				iv_actiontaken
						.setImageResource(R.drawable.bt_acknowledged_disabled);
				// The click listener stays attached, but a view that is not clickable no longer
				// fires it, so the task cannot be started again.
				iv_actiontaken.setClickable(false);
				et_noteStatus.setVisibility(View.GONE);

			}
		}
	}

}
