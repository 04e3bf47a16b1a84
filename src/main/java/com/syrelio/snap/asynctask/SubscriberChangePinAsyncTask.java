/*
 * Changes a subscriber's PIN by POSTing the current and new PIN, the subscriber id and the session
 * token, off the main thread. A null response gives false and a no-connection toast. A non-null
 * body is parsed by Gson into an InformationResponse. The listener then receives either that
 * object or, when parsing fails, the raw body through onError.
 */
package com.syrelio.snap.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syrelio.snap.R;
import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.helper.UiUtils;
import com.syrelio.snap.model.InformationResponse;
import com.squareup.okhttp.RequestBody;

public class SubscriberChangePinAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final static String TAG = SubscriberChangePinAsyncTask.class.getSimpleName();
    private Context context;
    private String currentPin;
    private String newPin;
    private String subscriberId;
    private String sessionToken;

    private OnDataResponse<InformationResponse> onDataUpdate;
    private InformationResponse dataResponse;
    private String errorString;


    public SubscriberChangePinAsyncTask(Context context,
                                      OnDataResponse<InformationResponse> onDataUpdate, String currentPin, String newPin, String subscriberId, String sessionToken) {
        this.context = context;
        this.onDataUpdate = onDataUpdate;
        
        this.currentPin = currentPin;
        this.newPin = newPin;
        this.subscriberId = subscriberId;
        this.sessionToken = sessionToken;
    }



	@Override
	protected Boolean doInBackground(Void... arg0) {
		String response = requestData();
		if (response != null) {
			parseData(response);
			return true;
		}
		return false;
	}


	private String requestData() {
		String url = HttpHelper.SUBSCRIBER_CHANGE_PIN;
		RequestBody body = HttpHelper.getSubscriberChangePinPostParameters(currentPin, newPin, subscriberId, sessionToken);
        // Logs under the tag "ws" with this class name as a prefix; the request body is printed
        // through its toString.
        Log.i("ws", TAG + " URL: " + url + "\nparams=" +body);
        return HttpHelper.sendRequestUsingPost(url, body);
	}

	private void parseData(String response) {
	    // The full response body is logged at debug level before parsing.
	    Log.d("ws", TAG + " parseData response: " + response);
        try {
        	dataResponse = new Gson().fromJson(response, InformationResponse.class);
        } catch (JsonSyntaxException e) {
        	dataResponse = null;
        }
        // Stored whatever the parse outcome; onPostExecute passes it on only when dataResponse is
        // null.
        errorString = response;
	}
	
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // result is true whenever a response body arrived, even if that body did not parse.
        if (result) {
            if (onDataUpdate != null) {
                if (dataResponse == null) {
                    onDataUpdate.onError(errorString);
                } else {
                    onDataUpdate.onDataResponse(dataResponse);
                }
            }
        } else {
            UiUtils.makeShortToast(context, R.string.no_active_internet_connection);
        }
    }
}
