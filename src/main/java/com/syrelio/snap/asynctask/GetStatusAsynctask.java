/*
 * Refreshes the status of locally stored issues from the server on a background thread.
 * doInBackground first collects the distinct informant ids from the issue provider, then sends one
 * GET per id and writes each returned issue status into the matching local row. Any exception
 * stops the remaining requests and yields false, which shows a no-connection toast. On success the
 * optional callback is notified with TASK_GET_STATUS.
 */
package com.syrelio.snap.asynctask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.syrelio.snap.R;
import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.service.SnapService;

import java.io.IOException;
import java.util.HashSet;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Get status for all issues.
 */
public class GetStatusAsynctask extends AsyncTask<Void, Void, Boolean> {

	private static final String INFORMANT_ID_PARAM = "informantId";
	private static final String ID_JSON = "Id";
	private static final String RESULT_JSON = "Result";
	private static final String STATUS_JSON = "Status";	
	

	Context context;
	SnapService.TaskCallback callback;
	Long[] informant_id_list;

	public GetStatusAsynctask(Context context, SnapService.TaskCallback callback) {
		this.context = context;
		this.callback = callback;

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Must run before the loop, because it fills informant_id_list.
		getInformantIdArray();
		
		try {
			// An exception for one informant aborts all later ones, while rows already updated
			// keep their new status.
			for (Long informant_id : informant_id_list) {
				getStatusOfInformant(informant_id);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			
			if (callback != null) {
				callback.onTaskFinish(SnapService.TASK_GET_STATUS);
			}
			
			
		} else {
			Toast.makeText(context,
					context.getString(R.string.no_active_internet_connection),
					Toast.LENGTH_SHORT).show();
		}

	}

	
	/*
	 * Only need to check issues' status.
	 * Get all the informant_id and find the status of each informant_id.
	 */
	private void getInformantIdArray() {
		String[] projection = { "informant_id" };
		Cursor cursor = context.getContentResolver().query(Issue.CONTENT_URI,
				projection, null, null, null);
		
		cursor.moveToFirst();
		
		// The set removes duplicates, so issues with informant ids 7, 7 and 9 lead to two
		// requests. An empty table puts the cursor after the last row at once and gives an empty
		// array, so no request is made and the task still reports success.
		HashSet<Long> mSet = new HashSet<Long>();
		
		while (cursor.isAfterLast() == false) {
			mSet.add(cursor.getLong(0));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		informant_id_list = mSet.toArray(new Long[mSet.size()]);
	}
	
	private void getStatusOfInformant(long informant_id) throws ClientProtocolException, IOException, JSONException {
		
		
		// For informant 7, "?informantId=7" is appended to the status endpoint.
		String url = HttpHelper.GET_ISSUE_STATUSES + "?"
				+ INFORMANT_ID_PARAM + "=" + informant_id;
		String response = HttpHelper.sendRequestUsingGet(url, null);
		JSONObject rootObject = new JSONObject(response);
		String status = rootObject.optString(STATUS_JSON);
		
		// optString gives an empty string when Status is absent, so a missing field skips the
		// update instead of throwing.
		if (status.equals("Success")) {
			
			JSONArray data = rootObject.optJSONArray(RESULT_JSON);
			ContentResolver resolver = context.getContentResolver();
			JSONObject status_object;
			
			for (int i=0; i< data.length(); i++) {
				status_object = data.optJSONObject(i);
				ContentValues value = new ContentValues();
				Long issue_id = status_object.optLong(ID_JSON);
				value.put("_id", issue_id);
				value.put("status", status_object.optString(STATUS_JSON));
				String where = "_id= ?";
				
				// Each result object's Id selects the local row to update, and its Status
				// overwrites that row's status.
				resolver.update(Issue.CONTENT_URI, value, where, new String[]{String.valueOf(issue_id)});
			}
		}
		
	}

}
