/*
 * Subscriber sign-in screen with a reset-PIN link. Both actions run the same inner AsyncTask, told
 * apart by taskType. LOGIN posts email and PIN, parses a LoginResponse and, on success, stores the
 * subscriber's details in default SharedPreferences before closing the screen. RESETPIN posts only
 * the email and reads the Status field. The background step records a failure code in
 * errorDetails, and onPostExecute, back on the UI thread, dismisses the shared progress dialog and
 * turns that code into a toast.
 */
package com.syrelio.snap;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.helper.Utils;
import com.syrelio.snap.model.LoginResponse;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SubscriberActivity extends SnapBaseActivity {

    /**
     * Task types and error codes are separate sets, so RESETPIN and INVALID_CREDENTIALS can both
     * be 1 without conflict. Only errorDetails ever holds the error codes.
     */
    private final static int LOGIN = 0;
    private final static int RESETPIN = 1;
    private final static int INVALID_CREDENTIALS = 1;
    private final static int CANT_CONNECT_TO_SERVER = 2;
    private final static int RESET_PIN_FAIL = 3;

    /**
     * Static, so it is shared by every instance and task. It is written in doInBackground, read in
     * onPostExecute only when the result is false, and keeps its last value between tasks.
     */
    private static int errorDetails;

    ImageView send_button;
    EditText et_email;
    EditText et_pin;
    private TextView forgot_password;

    /**
     * Created anew by each task in onPreExecute, and dismissed when the task ends or when the
     * activity stops.
     */
    private ProgressDialog pd;

    /**
     * The click handlers are attached only when their views were found. initializeViews can find
     * them only because super.onCreate has already set the layout.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeViews();

        if (send_button != null) {
            send_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (validate()) {
                        new SubscriberLoginAsyncTask(LOGIN).execute();
                    }
                }
            });
        }

        if (forgot_password != null) {
            forgot_password.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A reset needs only a valid email and ignores the PIN field. An invalid
                    // address shows the reset-failure message without contacting the server.
                    if (Utils.isValidEmail(et_email.getText().toString())) {
                        new SubscriberLoginAsyncTask(RESETPIN).execute();
                    } else {
                        Toast.makeText(SubscriberActivity.this, getString(R.string.subscriber_resetpin_fail), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the visible screen. A task still running
        // will call dismiss on the same dialog again in onPostExecute.
        if (pd != null) {
            pd.dismiss();
        }
    }

    public void setActivityInfo() {
        activity_id = SUBSCRIBER_ACTIVITY;
    }

    protected void initializeViews() {
        send_button = (ImageView) findViewById(R.id.subscriber_send_button);
        et_email = (EditText) findViewById(R.id.et_email);
        et_pin = (EditText) findViewById(R.id.et_password);
        forgot_password = (TextView) findViewById(R.id.forgot_password_link);
    }

    /**
     * The email format is checked before the PIN, and only the first problem is toasted. The PIN
     * only has to be non-empty.
     */
    private boolean validate() {
        boolean result = true;
        boolean bIsValid = true;
        String msg = "";

        if (!Utils.isValidEmail(et_email.getText().toString())) {
            bIsValid = false;
            msg = getResources().getString(R.string.invalid_email);

        } else if (Utils.isEmptyString(et_pin.getText().toString())) {
            bIsValid = false;
            msg = getResources().getString(R.string.enter_pin);
        }

        if (!bIsValid) {
            // valid fail
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    private class SubscriberLoginAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private int taskType;

        public SubscriberLoginAsyncTask(int taskType) {
            this.taskType = taskType;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(SubscriberActivity.this);
            pd.setMessage(getString(R.string.progress_dialog_message));
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg) {
            Boolean result = false;
            ArrayList<NameValuePair> postData = new ArrayList<>();
            String json;

            if (taskType == LOGIN) {
                postData.add(new BasicNameValuePair("email", et_email.getText().toString()));
                postData.add(new BasicNameValuePair("pin", et_pin.getText().toString()));

                // Any exception here, including a failed request, unparsable JSON or a null
                // response or status, is reported as CANT_CONNECT_TO_SERVER rather than as wrong
                // credentials.
                try {
                    json = HttpHelper
                            .sendRequestUsingPost(
                                    HttpHelper.LOGIN_REQUEST,
                                    postData);
                    Gson gson = new Gson();
                    LoginResponse loginResponse = gson.fromJson(json, LoginResponse.class);
                    // Only the exact string Success counts; any other status is treated as invalid
                    // credentials.
                    if (loginResponse.getStatus().equals(
                            "Success")) {
                        // Preferences are saved before onPostExecute finishes the activity, so
                        // screens opened afterwards can read the session.
                        saveSubscriberLoginPreference(loginResponse.getResult());
                        result = true;
                    } else {
                        errorDetails = INVALID_CREDENTIALS;
                    }

                } catch (Exception e) {
                    result = false;
                    errorDetails = CANT_CONNECT_TO_SERVER;
                }

            } else if (taskType == RESETPIN) {
                postData.add(new BasicNameValuePair("email", et_email.getText().toString()));
                try {
                    json = HttpHelper
                            .sendRequestUsingPost(
                                    HttpHelper.RESET_PIN_REQUEST,
                                    postData);

                    JSONObject jsonObject = new JSONObject(json);
                    // optString does not throw when Status is missing, so a reply without that
                    // field falls into the RESET_PIN_FAIL branch.
                    String status = jsonObject.optString("Status");

                    if (status.equals("Success")) {
                        result = true;
                    } else {
                        errorDetails = RESET_PIN_FAIL;
                    }

                } catch (Exception e) {
                    result = false;
                    errorDetails = CANT_CONNECT_TO_SERVER;
                }
            }

            return result;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (pd != null) {
                pd.dismiss();
            }

            // A successful login closes the screen. A successful reset keeps it open and toasts
            // the address the reset was requested for.
            if (result) {
                if (taskType == LOGIN) {
                    finish();
                } else if (taskType == RESETPIN) {
                    Toast.makeText(
                            SubscriberActivity.this,
                            getString(R.string.subscriber_resetpin_success) + " "
                                    + et_email.getText().toString(), Toast.LENGTH_LONG).show();
                }

            } else {
                switch (errorDetails) {
                    case INVALID_CREDENTIALS:
                        Toast.makeText(SubscriberActivity.this, getString(R.string.subscriber_login_fail), Toast.LENGTH_SHORT).show();
                        break;
                    case CANT_CONNECT_TO_SERVER:
                        Toast.makeText(SubscriberActivity.this, getString(R.string.no_active_internet_connection), Toast.LENGTH_SHORT).show();
                        break;
                    case RESET_PIN_FAIL:
                        Toast.makeText(SubscriberActivity.this, getString(R.string.subscriber_resetpin_fail), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }

        /**
         * Writes the keys that SubscriberBaseActivity reads for the welcome line and removes on
         * sign-out. commit writes synchronously, and here it runs on the background thread from
         * doInBackground.
         */
        private void saveSubscriberLoginPreference(LoginResponse.LoginResponseResult result) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SubscriberActivity.this);

            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("subscriber_id", result.getId());
            edit.putString("session_token", result.getSessionToken());
            edit.putString("subscriber_name", result.getName());
            edit.putString("subscriber_email", result.getEmail());
            edit.putString("subscriber_phone", result.getContact());
            edit.putBoolean("subscriber_should_change_pin", result.isShouldChangePin());
            edit.commit();
        }
    }

}
