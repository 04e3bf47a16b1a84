/*
 * Subscribes a person to a workplace by POSTing the workplace id, email, name and contact on a
 * background thread. A null response means the request failed and leads to a no-connection toast.
 * Otherwise Gson parses the body into an InformationResponse. On the main thread the listener then
 * gets either that object or, if parsing failed, the raw response text through onError.
 */
package com.syrelio.snap.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syrelio.snap.R;
import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.helper.UiUtils;
import com.syrelio.snap.model.InformationResponse;
import com.squareup.okhttp.RequestBody;

public class SubscribeToWorkplaceAsyncTask extends AsyncTask<Void, Void, Boolean>{

    private String name;
    private String email;
    private String contact;
    private OnDataResponse<InformationResponse> onDataUpdate;
    private Context context;
    private InformationResponse dataResponse;
    private String errorString;
    private String workplaceID;

    /**
     * The constructor takes workplaceID, email, name, contact in that order, which is the same
     * order passed to the parameter builder, so callers must not swap email and name.
     */
    public SubscribeToWorkplaceAsyncTask(Context context, OnDataResponse<InformationResponse> onDataUpdate, String workplaceID, String email, String name, String contact) {
        this.context = context;
        this.onDataUpdate = onDataUpdate;
        this.workplaceID = workplaceID;
        this.email = email;
        this.name = name;
        this.contact = contact;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String response = requestData();
        if (response != null) {
            parseData(response);
            return true;
        }
        return false;
    }

    private String requestData() {
        String url = HttpHelper.SUBSCRIBE_TO_WORKPLACE;
        RequestBody parameters = HttpHelper.getSubscribeToWorkplaceParameters(workplaceID, email, name, contact);
        return HttpHelper.sendRequestUsingPost(url, parameters);
    }

    private void parseData(String response) {
        try {
            dataResponse = new Gson().fromJson(response, InformationResponse.class);
        } catch (JsonSyntaxException e) {
        	dataResponse = null;
        }
        // The raw body is kept whether or not parsing succeeds; only onError uses it.
        errorString = response;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            // With no listener, a successful response is dropped without any feedback.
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
