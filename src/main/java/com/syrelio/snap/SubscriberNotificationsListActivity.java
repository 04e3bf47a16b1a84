/*
 * Syncs the subscriber's workplaces, locations and issues from the server into the local content
 * provider, then lists the workplaces grouped by company. onCreate and the refresh menu item start
 * GetNotificationAsyncTask with the subscriber id and session token from the default preferences;
 * its background step fetches JSON, flattens it into rows, deletes local rows whose ids are gone
 * from the response and bulk-inserts the rest. After the task, whether it succeeded or not,
 * displayWorkplaceData saves a company name and starts the workplace CursorLoader, and
 * onLoadFinished builds one section per distinct company, each backed by its own query. Tapping a
 * workplace row opens SubscriberIssueListActivity with the workplace id and company name read from
 * the row's tags.
 */
package com.syrelio.snap;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.syrelio.snap.adapter.WorkplaceAdapter;
import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.datatype.Workplace;
import com.syrelio.snap.datatype.WorkplaceLocation;
import com.syrelio.snap.helper.DbHelper;
import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.helper.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriberNotificationsListActivity extends
		SubscriberBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	// Debugging
	private static final String TAG = SubscriberNotificationsListActivity.class
			.getSimpleName();

	// JSON for company information
	private static final String WORKPLACES_JSON = "Workplaces";
	private static final String COMPANY_NAME_JSON = "CompanyName";
	private static final String STATUS_JSON = "Status";
	private static final String NUMBER_JSON = "Number";
	private static final String ID_JSON = "Id";

	// JSON for location information
	private static final String LOCATION_JSON = "Locations";
	private static final String ADDRESS_JSON = "Address";
	private static final String LAT_JSON = "Latitude";
	private static final String LONG_JSON = "Longitude";
	private static final String LOCATION_ID_JSON = "LocationId";

	// JSON for issue information
	private static final String ISSUES_JSON = "Issues";
	private static final String PHOTO_JSON = "PhotoUrlOriginal";
	private static final String THUMBNAIL_JSON = "PhotoUrlThumb";
	private static final String DESCRIPTION_JSON = "Description";
	private static final String NOTEONSTATUS_JSON = "NoteOnStatus";
	/**
	 * Multiplier for CreatedAt and UpdatedAt: a value of 1500 is stored as 1500000.
	 */
	private static final long ONE_SECOND_IN_MILLI = 1000L;
	private static final String CREATED_JSON = "CreatedAt";
	private static final String UPDATED_JSON = "UpdatedAt";

	/**
	 * Id of the only loader; onCreateLoader and onLoadFinished ignore any other id.
	 */
	private static final int LOADER_WORKPLACE = 2;

	// ListView
	private ListView mListView;

	// ListView adapter
	SeparatedListAdapter mWorkplaceAdapter;

	/**
	 * Holds the dialog of the most recently started sync; onStop and onPostExecute dismiss
	 * whatever this points to at that moment.
	 */
	private ProgressDialog pd;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show main view
		initializeViews();
		// The listener sits on the ListView itself, so it survives every later adapter swap.
		setWorkplaceSelectListener();
		// prefs must be set before the task below reads it; a missing subscriber_id becomes 0 and
		// a missing session_token an empty string.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Get notifications from server
		new GetNotificationAsyncTask(prefs.getLong(
				"subscriber_id", 0), prefs
				.getString("session_token",
						"")).execute();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Cancel progress dialog
		if (pd != null)
			pd.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.universal_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		// Each tap starts another task with the credentials stored at that moment.
		case R.id.mi_refresh:
			// Refresh issue
			new GetNotificationAsyncTask(prefs.getLong(
					"subscriber_id", 0),
					prefs.getString(
							"session_token",
							"")).execute();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void setActivityInfo() {
		activity_id = SUBSCRIBER_NOTIFICATIONS_LIST_ACTIVITY;

	}

	/**
	 * Find and set the views
	 */
	private void initializeViews() {
		mListView = (ListView) findViewById(R.id.subscriber_notifications_list);
		View footer = getLayoutInflater().inflate(
				R.layout.subscriber_notification_list_footer, null);
		// Added before any adapter is set, which older platforms require for addFooterView.
		mListView.addFooterView(footer);

	}

	/**
	 * Display the workplace information
	 */
	private void displayWorkplaceData() {

		// Reads from the database after the sync has written, so it reflects the new rows, or the
		// old ones when the sync failed.
		saveCompanyName();

		// Show company information
		closeSections(mWorkplaceAdapter);
		// The previous adapter's section cursors are closed just above; this empty adapter stands
		// in until onLoadFinished supplies the sectioned one.
		mWorkplaceAdapter = new SeparatedListAdapter(this, R.layout.company_row);
		mListView.setAdapter(mWorkplaceAdapter);
		// On later syncs initLoader returns the existing loader, and if it already has data
		// onLoadFinished is delivered again, rebuilding the sections over fresh queries.
		getSupportLoaderManager().initLoader(LOADER_WORKPLACE, null, this);
	}

	/**
	 * Stores the company of the first synced workplace, in the list's order, as the subscriber's
	 * company. Sign-out removes it.
	 */
	private void saveCompanyName() {
		// Picks the row with the smallest number value; with no rows nothing is written and an
		// earlier value stays.
		Cursor cursor = getContentResolver().query(Workplace.CONTENT_URI,
				new String[] { "company" }, null, null, "number ASC");
		if (cursor.moveToFirst()) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("subscriber_company", cursor.getString(0));
			// commit writes synchronously, on the UI thread here.
			editor.commit();
		}
		cursor.close();
	}

	/**
	 * Display issue list of the selected workplace
	 */
	private void setWorkplaceSelectListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long id) {
				// Rows without a workplace id tag, such as the footer, give null and the tap is
				// ignored.
				Long workplace_id = (Long) v.getTag(R.string.workplace_id);
				String company_name = (String) v
						.getTag(R.string.company_name);
				if (workplace_id != null) {
					Intent issues_list_intent = new Intent(
							SubscriberNotificationsListActivity.this,
							SubscriberIssueListActivity.class);
					issues_list_intent.putExtra(
							SubscriberIssueListActivity.WORKPLACE_ID,
							workplace_id);
					issues_list_intent.putExtra(
							SubscriberIssueListActivity.COMPANY_NAME,
							company_name);

					startActivity(issues_list_intent);
				}
			}
		});
	}

	/**
	 * Get issues of the subscriber from server
	 * 
	 */
	private class GetNotificationAsyncTask extends
			AsyncTask<Void, Void, Boolean> {

		private static final String SUBSCRIBER_ID = "subscriberId";
		private static final String SESSION_TOKEN = "sessionToken";

		private long subscriberId;
		private String sessionToken;

		/**
		 * Credentials are fixed when the task is created, not re-read in the background.
		 */
		public GetNotificationAsyncTask(long subscriberId, String sessionToken) {
			this.subscriberId = subscriberId;
			this.sessionToken = sessionToken;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A new dialog is created for every run and replaces the field's previous one.
			pd = new ProgressDialog(SubscriberNotificationsListActivity.this);
			pd.setMessage(getString(R.string.progress_dialog_message));
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg) {

			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// The id is sent as decimal text, e.g. 42 becomes "42".
			parameters.add(new BasicNameValuePair(SUBSCRIBER_ID, "" + subscriberId));
			parameters.add(new BasicNameValuePair(SESSION_TOKEN, sessionToken));

			String result;

			// Any exception from the request, the parsing or the database writes ends the task
			// with false.
			try {
				result = HttpHelper.sendRequestUsingGet(HttpHelper.GET_ISSUES_REQUEST, parameters);
				Log.d(TAG, "issues: " + result);
				parseNotificationData(result);
			} catch (Exception e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Cancel progress dialog
			pd.dismiss();

			// populate listview
			displayWorkplaceData();

			// displayWorkplaceData already ran above even on failure, so the list shows whatever
			// is stored locally and this toast is the only sign of the failure.
			if (!result) {
				Toast.makeText(
						SubscriberNotificationsListActivity.this,
						getString(R.string.fail_get_updates),
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Parse notification data from JSON from server
		 * 
		 * @param data
		 *            String in JSON
		 * @throws Exception
		 */
		private void parseNotificationData(String data) throws Exception {
			// One pass over the nesting company, Workplaces, Locations, Issues builds three flat
			// row lists, copying parent ids into child rows as foreign keys.
			List<ContentValues> workplaces = new ArrayList<ContentValues>();
			List<ContentValues> locations = new ArrayList<ContentValues>();
			List<ContentValues> issues = new ArrayList<ContentValues>();

			// Ids seen in the response; after the loop they are subtracted from the local ids to
			// find rows to delete.
			List<Long> workplace_ids = new ArrayList<Long>();
			List<Long> location_ids = new ArrayList<Long>();
			List<Long> issue_ids = new ArrayList<Long>();

			// Root data & company data
			JSONArray companyData = new JSONArray(data);

			// new JSONArray above throws unless the response is a top-level array, failing the
			// task before any database change.
			for (int l = 0; l < companyData.length(); l++) {

				// A non-object element gives null here, and the next call throws, failing the
				// whole sync.
				JSONObject rootData = companyData.optJSONObject(l);

				// Get company information
				String company_name = rootData.optString(COMPANY_NAME_JSON);

				// Workplace data
				JSONArray workplace_array = rootData
						.optJSONArray(WORKPLACES_JSON);

				// optJSONArray returns null when the key is absent, so length() throws; an empty
				// array just adds no workplaces.
				for (int i = 0; i < workplace_array.length(); i++) {
					JSONObject workplace_data = workplace_array
							.optJSONObject(i);
					ContentValues workplace = new ContentValues();

					// optLong gives 0 when Id is absent or not a number.
					Long workplace_id = workplace_data.optLong(ID_JSON);
					String workplace_address = "";

					// put workplace info in ContentValues
					workplace.put("_id", workplace_id);
					workplace.put("number",
							workplace_data.optString(NUMBER_JSON));
					workplace.put("status",
							workplace_data.optInt(STATUS_JSON));
					// Every workplace of this entry carries the same company name, which later
					// groups the list sections.
					workplace.put("company", company_name);
					workplace_ids.add(workplace_id);

					// Location data
					JSONArray location_array = workplace_data
							.optJSONArray(LOCATION_JSON);

					// As with Workplaces, a missing Locations array throws and an empty one adds
					// nothing.
					for (int k = 0; k < location_array.length(); k++) {
						JSONObject location_data = location_array
								.optJSONObject(k);
						ContentValues location = new ContentValues();

						Long location_id = location_data
								.optLong(LOCATION_ID_JSON);

						// put location info in ContentValues
						location.put("_id", location_id);
						location.put("workplace_id",
								workplace_id);

						String location_address = location_data
								.optString(ADDRESS_JSON);
						location.put("address",
								location_address);
						location.put("latitude",
								location_data.optDouble(LAT_JSON));
						location.put("longitude",
								location_data.optDouble(LONG_JSON));
						locations.add(location);
						location_ids.add(location_id);

						// Addresses are joined in location order: "A" then "B" gives "A ,B". An
						// empty first address leaves the string empty, so the next one gets no
						// separator.
						if (workplace_address.length() == 0) {
							workplace_address += location_address;
						} else {
							workplace_address += " ," + location_address;
						}

						// Issue data
						JSONArray issue_array = location_data
								.optJSONArray(ISSUES_JSON);

						for (int j = 0; j < issue_array.length(); j++) {
							JSONObject issue_data = issue_array.optJSONObject(j);
							ContentValues issue = new ContentValues();

							// Each issue row keeps both its location id and its workplace id.
							long issue_id = issue_data.optLong(ID_JSON);
							// put issue info in CV
							issue.put("_id",
									issue_id);
							issue.put("location_id",
									location_id);
							issue.put(
									"workplace_id",
									workplace_id);
							issue.put("photo_path",
									issue_data.optString(PHOTO_JSON));
							issue.put(
									"thumbnail_url",
									issue_data.optString(THUMBNAIL_JSON));
							issue.put(
									"description",
									issue_data.optString(DESCRIPTION_JSON));
							issue.put("status",
									issue_data.optString(STATUS_JSON));
							issue.put(
									"note_on_status",
									issue_data.optString(NOTEONSTATUS_JSON));
							// Seconds become milliseconds: 1500 is stored as 1500000; a missing
							// value gives 0.
							issue.put(
									"created_time",
									(issue_data.optLong(CREATED_JSON) * ONE_SECOND_IN_MILLI));
							issue.put(
									"updated_time",
									(issue_data.optLong(UPDATED_JSON) * ONE_SECOND_IN_MILLI));
							issues.add(issue);
							issue_ids.add(issue_id);
						}
					}

					workplace.put("addresses", workplace_address);
					workplaces.add(workplace);
				}
			}

			// Only ids missing from the response are deleted; rows whose ids remain are handed to
			// bulkInsert again with the same _id.
			ContentResolver resolver = getContentResolver();

			// get existing workplaces, locations and issues ids
			List<Long> workplacesToRemove = DbHelper.getIds(
					SubscriberNotificationsListActivity.this,
					Workplace.CONTENT_URI, null, null);
			List<Long> locationsToRemove = DbHelper.getIds(
					SubscriberNotificationsListActivity.this,
					WorkplaceLocation.CONTENT_URI, null, null);
			List<Long> issuesToRemove = DbHelper.getIds(
					SubscriberNotificationsListActivity.this,
					Issue.CONTENT_SUBSCRIBER_URI, null,
					null);
			
			// remove server's ids from existing ids
			workplacesToRemove.removeAll(workplace_ids);
			// removeAll compares boxed ids by value, so local id 5 drops out when 5 is in the
			// response.
			locationsToRemove.removeAll(location_ids);
			issuesToRemove.removeAll(issue_ids);
			
			// remove workplaces that don't exist on server anymore 
			if (!workplacesToRemove.isEmpty()) {
				// Ids are joined into an SQL list, e.g. [3, 7] gives "(3,7)"; the delete is
				// skipped when nothing is stale.
				String idsToRemove = "("
						+ TextUtils.join(",", workplacesToRemove) + ")";
				resolver.delete(Workplace.CONTENT_URI, "_id IN " + idsToRemove,
						null);
			}
			
			// remove locations that don't exist on server anymore
			if (!locationsToRemove.isEmpty()) {
				String idsToRemove = "("
						+ TextUtils.join(",", locationsToRemove) + ")";
				resolver.delete(WorkplaceLocation.CONTENT_URI, "_id IN " + idsToRemove,
						null);
			}
			
			// remove issues that don't exist on server anymore
			if (!issuesToRemove.isEmpty()) {
				String idsToRemove = "("
						+ TextUtils.join(",", issuesToRemove) + ")";
				resolver.delete(Issue.CONTENT_SUBSCRIBER_URI, "_id IN " + idsToRemove,
						null);
			}
			
			// Parents are inserted before children: workplaces, then locations, then issues.
			resolver.bulkInsert(Workplace.CONTENT_URI,
					workplaces.toArray(new ContentValues[workplaces.size()]));
			resolver.bulkInsert(
					WorkplaceLocation.CONTENT_URI,
					locations.toArray(new ContentValues[locations.size()]));
			resolver.bulkInsert(
					Issue.CONTENT_SUBSCRIBER_URI,
					issues.toArray(new ContentValues[issues.size()]));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Any id other than LOADER_WORKPLACE returns null.
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_WORKPLACE:
			// Ordered by number, so getCompanyList meets each company at its first workplace in
			// that order.
			loader = new CursorLoader(SubscriberNotificationsListActivity.this,
					Workplace.CONTENT_URI, WorkplaceAdapter.PROJECTION, null,
					null, "number ASC");
			break;
		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader's own cursor only supplies company names; the sections query their own
		// cursors, and the old ones are closed before replacement.
		switch (loader.getId()) {
		case LOADER_WORKPLACE:
			// Setup the adapter to show the list of Workplaces
			closeSections(mWorkplaceAdapter);
			mWorkplaceAdapter = makeSectionedAdapter(cursor);
			mListView.setAdapter(mWorkplaceAdapter);
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing to release: no adapter keeps the loader's cursor, since each section runs its own
	 * query.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Example: loader rows with companies B, A, B give the names [B, A] and two sections, B first,
	 * each with one extra query filtered by company=?. Each WorkplaceAdapter owns its cursor until
	 * closeSections.
	 */
	public SeparatedListAdapter makeSectionedAdapter(Cursor cursor) {
		List<String> companyNames = getCompanyList(cursor);

		SeparatedListAdapter adapter = new SeparatedListAdapter(this,
				R.layout.company_row);
		for (int i = 0; i < companyNames.size(); i++) {
			String company = companyNames.get(i);
			Cursor cursorToInsert = getContentResolver().query(
					Workplace.CONTENT_URI, WorkplaceAdapter.PROJECTION,
					"company=?", new String[] { company }, null);

			adapter.addSection(company, new WorkplaceAdapter(this,
					cursorToInsert));
		}
		return adapter;
	}

	/**
	 * Closes the per-company cursors of the adapter that is about to be replaced.
	 */
	private void closeSections(SeparatedListAdapter adapter) {
		if (adapter != null) {
			for (Adapter section : adapter.sections.values()) {
				((WorkplaceAdapter) section).changeCursor(null);
			}
		}
	}

	/**
	 * Returns distinct company names in first-seen order. moveToFirst resets the cursor, needed
	 * when the loader redelivers a cursor already read; on an empty cursor the position ends after
	 * the last row and the list stays empty.
	 */
	private List<String> getCompanyList(Cursor cursor) {
		Log.d(TAG, "cursor count: " + cursor.getCount());
		List<String> companyNames = new ArrayList<String>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String companyName = cursor.getString(cursor
					.getColumnIndex("company"));
			if (!companyNames.contains(companyName)) {
				companyNames.add(companyName);
			}
			cursor.moveToNext();
		}

		return companyNames;
	}
}
