/*
 * Settings screen whose public click handlers open user and subscriber detail editing, subscriber
 * login, workplace subscription and a feedback email, and can clear stored issues. Login state
 * comes from default shared preferences: a non-zero subscriber_id plus a non-empty session_token
 * counts as logged in. On each resume, that state decides whether the login button or the
 * change-details button is visible. Clearing asks for confirmation, deletes the current issue data
 * and the rows at the issue content URI, then opens HomeActivity.
 */
package com.syrelio.snap;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.helper.PreferenceUtils;
import com.syrelio.snap.helper.Utils;

public class SettingsActivity extends SnapBaseActivity {
    
    /**
     * Default shared preferences file, which is separate from the myprefs file read by
     * SnapApplication.
     */
    SharedPreferences prefs;

    private View iv_subscriber_login;
    private View iv_change_subscriber_details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Show login button if subscriber not logged in; otherwise, show change user details button
        if(isLoggedIn()) {
            iv_subscriber_login.setVisibility(View.GONE);
            iv_change_subscriber_details.setVisibility(View.VISIBLE);
        } else {
            iv_subscriber_login.setVisibility(View.VISIBLE);
            iv_change_subscriber_details.setVisibility(View.GONE);
        }
    }

    @Override
    public void setActivityInfo() {
        activity_id = SETTINGS_ACTIVITY;
    }

    private void initViews() {
        
        TextView tv_info = (TextView) findViewById(R.id.tv_subscribe_info);
        StringBuilder sb = new StringBuilder();
        // The guide link is built as HTML. LinkMovementMethod is what makes the anchor respond to
        // taps, not just render.
        sb.append("To find out how you can use this app to monitor workplaces under you, ");
        sb.append("<a href=");
        sb.append("\"https://services.snap-portal.example/snap/Content/PDF/Snap_app_User_guide_for_Workplace_Occupiers.pdf\"");
        sb.append(">tap here</a>");
        tv_info.setText(Html.fromHtml(sb.toString()));
        tv_info.setMovementMethod(LinkMovementMethod.getInstance());

        iv_subscriber_login = findViewById(R.id.iv_subscriber_login);
        iv_change_subscriber_details = findViewById(R.id.iv_change_subscriber_details);

    }
    

    public void clearIssuesClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirmation_clear_data))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // On confirmation the data is cleared first and HomeActivity is opened
                        // afterwards; this screen is not finished.
                        dialog.cancel();
                        clearUserData();

                        Intent intent = new Intent(SettingsActivity.this, HomeActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void changeUserDetailsClick(View v) {
        // Show activity for user to enter details
        Intent intent = new Intent(this, ChangeUserDetailsActivity.class);
        startActivity(intent);
    }

    public void changeSubscriberDetailsClick(View v) {
        // Show activity for subscriber to edit details
        Intent intent = new Intent(this, SubscriberEditProfileActivity.class);
        startActivity(intent);
    }

    public void sendFeedbackEmailClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email. The chooser title
        // is empty.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@snap-portal.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for SNAP");
        startActivity(Intent.createChooser(intent, ""));
    }

    public void subscriberLoginClick(View v) {
        Intent intent = new Intent(this, SubscriberActivity.class);
        // setFlags replaces any earlier flags with CLEAR_TOP, then SINGLE_TOP is added, so an
        // existing SubscriberActivity in the task is reused and the screens above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    
    public void subscribeWorkplaceClick(View v) {
        Intent intent = new Intent(this, SubscribeWorkplaceActivity.class);
        Utils.startActivityIfNotExist(this, intent);
    }

    private boolean isLoggedIn() {
        // Both values are required; a zero id or an empty token means logged out.
        return (prefs.getLong("subscriber_id", 0) != 0)
                && (prefs.getString("session_token", "").length() > 0);
    }

    private void clearUserData() {
        // The delete call passes no selection and no arguments, so the provider at
        // Issue.CONTENT_URI is asked to delete without a filter.
        PreferenceUtils.deleteCurrentIssueData(this);
        
        ContentResolver cr = getContentResolver();
        cr.delete(Issue.CONTENT_URI, null, null);
    }

}
