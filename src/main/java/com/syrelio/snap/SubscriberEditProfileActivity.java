/*
 * Edits the subscriber's name, email and phone. initializeViews fills the three fields from the
 * default shared preferences. The done button copies the field text into the name, email and phone
 * fields, validates it and starts SubscriberEditProfileAsyncTask, which posts those values with
 * the stored subscriber id and session token. On a "Success" status the task writes the values
 * back to preferences, and also to the reporting keys when the checkbox is ticked, before the
 * activity finishes. prefs is assigned in onCreate before initializeViews and is shared with the
 * background task, and the change PIN button opens SubscriberChangePinActivity.
 */
package com.syrelio.snap;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.helper.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriberEditProfileActivity extends SnapBaseActivity implements View.OnClickListener
        {

    EditText et_name, et_email, et_phone;
    ImageView cancel_button, done_button,change_pin_button;
    CheckBox cb_apply;
    /**
     * Default shared preferences, read here for the saved profile and by the task for the id and
     * token. saveChanges writes the profile back to the same subscriber_* keys.
     */
    SharedPreferences prefs;

    /**
     * A snapshot of the fields taken on the done click. The background task and saveChanges read
     * these values rather than the EditTexts, so typing during the request does not change what is
     * sent or saved.
     */
    String name, email, phone;
    /**
     * Created in the task's onPreExecute, so it stays null until the first save; onStop and
     * onPostExecute both null-check it before dismissing.
     */
    ProgressDialog pd;
    private String subscriber_name, subscriber_email, subscriber_phone;

    @Override
    public void setActivityInfo()
    {
        activity_id = SUBSCRIBER_EDIT_PROFILE_ACTIVITY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be assigned before initializeViews, which reads the stored profile from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        initializeViews();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_change_pin:
            Intent intent = new Intent(this, SubscriberChangePinActivity.class);
            startActivity(intent);
            break;
        case R.id.cancel_image_view:
            finish();
            break;
        case R.id.done_button_view:
            name = et_name.getText().toString();
            email = et_email.getText().toString();
            phone = et_phone.getText().toString();

            // For invalid input validate has already shown a toast, and no request is made.
            if (validate())
            {
                new SubscriberEditProfileAsyncTask().execute();
            }

            break;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Dismissing on stop keeps the dialog from outliving the visible screen; onPostExecute may
        // call dismiss on it again later.
        if (pd != null)
            pd.dismiss();
    }



    protected void initializeViews()
    {
        cancel_button = (ImageView) findViewById(R.id.cancel_image_view);
        done_button = (ImageView) findViewById(R.id.done_button_view);
        change_pin_button =(ImageView) findViewById(R.id.btn_change_pin);
        
        et_name = (EditText) findViewById(R.id.edit_profile_name_field);
        et_email = (EditText) findViewById(R.id.edit_profile_email_field);
        et_phone = (EditText) findViewById(R.id.edit_profile_phone_field);
        cb_apply =(CheckBox) findViewById(R.id.apply_to_reporting_details);

        cancel_button.setOnClickListener(this);
        done_button.setOnClickListener(this);
        change_pin_button.setOnClickListener(this);
        
        // A missing key returns null, which leaves that field with the text the layout provides.
        subscriber_name = prefs.getString("subscriber_name", null);
        subscriber_email = prefs.getString("subscriber_email", null);
        subscriber_phone = prefs.getString("subscriber_phone", null);

        if (subscriber_name != null)
            et_name.setText(subscriber_name);
        if (subscriber_email != null)
            et_email.setText(subscriber_email);
        if (subscriber_phone != null)
            et_phone.setText(subscriber_phone);
    }

    /**
     * Checks name, then email, then phone with the Utils validators and stops at the first
     * failure, so only one message is shown. For example, a bad name together with a bad email
     * reports only the name. Returns true only when all three checks pass.
     */
    @SuppressWarnings("null")
    private boolean validate()
    {
        String err_msg = "";
        boolean is_valid = true;

        if(!Utils.isValidName(et_name.getText().toString())){
        	err_msg=getResources().getString(R.string.invalid_name);
            is_valid = false;
        }
        else if(!Utils.isValidEmail(et_email.getText().toString())){
            err_msg =getResources().getString(R.string.invalid_email);
            is_valid = false;
        }
        else if(!Utils.isValidPhoneNo(et_phone.getText().toString())){
        	err_msg=getResources().getString(R.string.invalid_phone);
            is_valid= false;
        }
            
        
	        	if (!is_valid)
	        	{
	        		
	            Toast.makeText(SubscriberEditProfileActivity.this, err_msg, Toast.LENGTH_LONG).show();
	            return false;
        
	        	}
        
        return true;
    }


    /**
     * Runs the profile update off the UI thread: onPreExecute shows the dialog, doInBackground
     * sends the POST and saves on success, and onPostExecute dismisses the dialog and then either
     * finishes the screen or asks the user to try again.
     */
    private class SubscriberEditProfileAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Show progress dialog
            pd = new ProgressDialog(SubscriberEditProfileActivity.this);
            pd.setMessage(getString(R.string.progress_dialog_updating_message));
            pd.show();
            
            
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // A missing stored id is sent as "0", and a missing token is sent as null.
            String subscriberId = String.valueOf(prefs.getLong("subscriber_id",
                    0));
            String sessionToken = prefs.getString("session_token", null);

            List<NameValuePair> params1 = new ArrayList<NameValuePair>(2);
            params1.add(new BasicNameValuePair("subscriberId", subscriberId));
            params1.add(new BasicNameValuePair("sessionToken", sessionToken));
            params1.add(new BasicNameValuePair("email", email));
            params1.add(new BasicNameValuePair("name", name));
            params1.add(new BasicNameValuePair("contact", phone));

            String result = HttpHelper
                    .sendRequestUsingPost(
                            HttpHelper.CHANGE_PERSONAL_INFO_REQUEST,
                            params1);

            // Any exception while parsing the reply or saving the changes is caught and reported
            // as a failed update.
            try
            {
                JSONObject jobj = new JSONObject(result);
                String status = jobj.optString("Status");

                // Only the exact status "Success" counts. A missing Status field gives an empty
                // string from optString and is treated as failure.
                if (!status.equals("Success")) {
                    return false;
                } else {
                    // The save runs on the background thread before returning, so preferences
                    // already hold the new values by the time onPostExecute finishes the activity.
                    saveChanges(result);
                    return true;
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
            // On failure the screen stays open with the entered values, so the user can submit
            // again.
            if (result)
            {
                finish();
            }
            else
                Toast.makeText(SubscriberEditProfileActivity.this,
                        getString(R.string.try_again), Toast.LENGTH_LONG).show();
        }

        private void saveChanges(String result) throws JSONException
        {
            // save the profile in preference, and the reporting info if requested
            SharedPreferences.Editor editor = prefs.edit();
           
            editor.putString("subscriber_name", name);
            editor.putString("subscriber_email",email);
            editor.putString("subscriber_phone", phone);

            // The unprefixed reporting keys are overwritten only when the checkbox is ticked;
            // otherwise they keep their earlier values.
            if (cb_apply.isChecked())
            {
                editor.putString("name", name);
                editor.putString("email", email);
                editor.putString("phone", phone);
            }

            // commit writes synchronously on this background thread, so the write is complete
            // before onPostExecute runs.
            editor.commit();
        }
    }

	
}
