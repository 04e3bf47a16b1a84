/*
 * Form screen that subscribes a person to a workplace. The send button validates the four fields
 * and, if they pass, shows a progress dialog and starts SubscribeToWorkplaceAsyncTask with the
 * current field text. The activity itself implements OnDataResponse, so results come back in
 * onDataResponse or onError, and each of them first hides the dialog.
 */
package com.syrelio.snap;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syrelio.snap.asynctask.OnDataResponse;
import com.syrelio.snap.asynctask.SubscribeToWorkplaceAsyncTask;
import com.syrelio.snap.helper.UiUtils;
import com.syrelio.snap.helper.Utils;
import com.syrelio.snap.model.InformationResponse;

public class SubscribeWorkplaceActivity extends SnapBaseActivity implements OnDataResponse<InformationResponse> {

    private EditText mEtWorkplaceID, mEtEmail, mEtName, mEtContact;
    private View mIvSend;

    private ProgressDialog mProgressDialog;

    @Override
    public void setActivityInfo() {
        activity_id = SUBSCRIBE_WORKPLACE_ACTIVITY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets activity_id and the layout, so initViews can find the form views
        // afterwards.
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.progress_dialog_message));
        mEtWorkplaceID = (EditText) findViewById(R.id.et_workplace_id);
        mEtEmail = (EditText) findViewById(R.id.et_email);
        mEtName = (EditText) findViewById(R.id.et_name);
        mEtContact = (EditText) findViewById(R.id.et_contact);
        mIvSend = findViewById(R.id.subscriber_send_button);
        // Field text is read at click time, so the values sent are whatever is on screen when the
        // button is tapped.
        mIvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    showProgressDialog();
                    new SubscribeToWorkplaceAsyncTask(SubscribeWorkplaceActivity.this, SubscribeWorkplaceActivity.this,
                            mEtWorkplaceID.getText().toString(), mEtEmail.getText().toString(),
                            mEtName.getText().toString(), mEtContact.getText().toString()).execute();
                }
            }
        });
    }

    private void showProgressDialog() {
        // The isShowing check keeps a second tap from calling show on a dialog that is already
        // visible.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one message is toasted. For
     * example, an empty workplace id is reported even if the email is also malformed.
     */
    private boolean validate() {
        String errMsg = "";

        boolean isValid = true;

        if (Utils.isEmptyString(mEtWorkplaceID.getText().toString())) {
            isValid = false;
            errMsg = getString(R.string.enter_workplace_id);
        } else if (!Utils.isValidEmail(mEtEmail.getText().toString())) {
            errMsg = getString(R.string.invalid_email);
            isValid = false;
        } else if (!Utils.isValidName(mEtName.getText().toString())) {
            errMsg = getString(R.string.invalid_name);
            isValid = false;
        } else if (!Utils.isValidPhoneNo(mEtContact.getText().toString())) {
            errMsg = getString(R.string.invalid_phone);
            isValid = false;
        }

        if (!isValid) {
            UiUtils.makeShortToast(this, errMsg);
        }

        return isValid;
    }

    @Override
    public void onDataResponse(InformationResponse response) {
        dismissProgressDialog();
        // Success needs a non-null result with information text; that text is toasted and the
        // screen closes. If neither result information nor errors are present, the dialog is
        // hidden and the form stays open with no message.
        if (response.getResult() != null && response.getResult().getInformation() != null) {
            UiUtils.makeAppToast(this, response.getResult().getInformation());
            finish();
        } else if (response.getErrors() != null && response.getErrors().length > 0) {
            UiUtils.makeAppToast(this, response.getErrorString());
        }
    }

    @Override
    public void onError(String errorString) {
        dismissProgressDialog();
        UiUtils.makeAppToast(this, errorString);
    }
}
