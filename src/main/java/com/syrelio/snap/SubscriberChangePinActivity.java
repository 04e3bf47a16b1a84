/*
 * Lets a subscriber change their PIN. The send button calls changePin, which reads the three PIN
 * fields and checks them with isDataAvailable. Only when the check passes does it show the
 * progress dialog and start a SubscriberChangePinAsyncTask with the subscriber id and session
 * token read from preferences. The outcome comes back through onDataResponse or onError, and each
 * dismisses the dialog before showing a toast; a response that carries information also closes the
 * screen. initViews creates the dialog and wires the button, so it must run in onCreate before any
 * click can reach changePin.
 */
package com.syrelio.snap;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.syrelio.snap.asynctask.OnDataResponse;
import com.syrelio.snap.asynctask.SubscriberChangePinAsyncTask;
import com.syrelio.snap.helper.PreferenceUtils;
import com.syrelio.snap.helper.UiUtils;
import com.syrelio.snap.model.InformationResponse;

public class SubscriberChangePinActivity extends SnapBaseActivity implements
        View.OnClickListener, OnDataResponse<InformationResponse> {

    private ImageView mIvSend;
    /**
     * Created once in initViews and reused for every request; showProgressDialog and
     * dismissProgressDialog check isShowing, so calling either one twice does nothing extra.
     */
    private ProgressDialog mProgressDialog;


    /****************************************************************************

                                Base Activity Related

     ****************************************************************************/

    @Override
    public void setActivityInfo() {
        // Records this screen's id in the inherited activity_id field.
        activity_id = SUBSCRIBER_CHANGE_PIN_ACTIVITY;
    }


    /****************************************************************************

                               Basic Android Methods

     ****************************************************************************/

    private EditText txtCurrentPin;
    private EditText txtNewPin;
    private EditText txtConfirmNewPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }


    private void initViews() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.progress_dialog_updating_message));

        txtCurrentPin = (EditText) findViewById(R.id.et_current_pin);
        txtNewPin = (EditText) findViewById(R.id.et_new_pin);
        txtConfirmNewPin = (EditText) findViewById(R.id.et_confirm_new_pin);
        mIvSend = (ImageView) findViewById(R.id.btn_send);
        mIvSend.setOnClickListener(this);
    }


    /****************************************************************************

                                  Main Logic

     ****************************************************************************/

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Only the send button is given this listener, and any other id falls through with no
        // action.
        switch (id) {
            case R.id.btn_send:
                changePin();
                break;
        }
    }


    private void showProgressDialog() {

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }


    private void dismissProgressDialog() {

        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


    private void changePin() {

        String currentPin = txtCurrentPin.getText().toString();
        String newPin = txtNewPin.getText().toString();
        String confirmNewPin = txtConfirmNewPin.getText().toString();

        // When a check fails nothing is shown or sent, because isDataAvailable has already shown a
        // toast explaining why.
        if (isDataAvailable(currentPin, newPin, confirmNewPin)) {
            showProgressDialog();

            // Get the user information from the preference.
            String subscriberId = "" + PreferenceUtils.getSubscriberId(this);
            // The subscriber id above becomes a String by concatenation with an empty string, so a
            // stored 42 is sent as "42".
            String sessionToken = PreferenceUtils.getSessionToken(this);

            // The confirmation PIN is not passed on, because it is only needed for the local match
            // check.
            SubscriberChangePinAsyncTask task = new SubscriberChangePinAsyncTask(
                    this, this, currentPin, newPin, subscriberId, sessionToken);
            task.execute();
        }
    }


    /**
     * Checks run in order and stop at the first failure, so each attempt shows one toast: current
     * PIN empty or "0000", new PIN empty or equal to the current one, new PIN "0000", then
     * confirmation empty, "0000" or different from the new PIN. For example, current "1234" and
     * new "1234" fail the second check even when the confirmation matches.
     */
    private boolean isDataAvailable(String currentPin, String newPin, String confirmNewPin) {
        boolean isAvailable = false;
        String invalidPin = "0000";

        if (TextUtils.isEmpty(currentPin) || currentPin.equals(invalidPin)) {
            UiUtils.makeLongToast(this, R.string.change_pin_current_pin_invalid);
        } else if (TextUtils.isEmpty(newPin) || currentPin.equals(newPin)) {
            UiUtils.makeLongToast(this, R.string.change_pin_new_pin_invalid);
        } else if (newPin.equals(invalidPin)) {
            UiUtils.makeLongToast(this, R.string.change_pin_new_pin_wrong_format);
        } else if (TextUtils.isEmpty(confirmNewPin) || confirmNewPin.equals(invalidPin)
                || !newPin.equals(confirmNewPin)) {
            UiUtils.makeLongToast(this, R.string.change_pin_confirm_pin_invalid);
        } else {
            isAvailable = true;
        }

        return isAvailable;
    }


    @Override
    public void onDataResponse(final InformationResponse response) {
        dismissProgressDialog();

        // A non-null information field counts as success and closes the screen. Otherwise an
        // errors array with at least one entry is shown as a toast, and if neither is present
        // nothing is shown and the screen stays open.
        if (response.getInformation() != null) {
            UiUtils.makeAppToast(this, response.getResult().getInformation());
            finish(); // Finish this Activity
        } else if (response.getErrors() != null && response.getErrors().length > 0) {
            UiUtils.makeAppToast(this, response.getErrorString());
        }
    }


    @Override
    public void onError(final String errorString) {
        // Dismissing first keeps the dialog from staying over the screen after a failed request.
        dismissProgressDialog();

        UiUtils.makeAppToast(this, errorString);
    }
}
