/*
 * Base for screens shown to a signed-in subscriber. On each resume it fills the welcome line from
 * the subscriber_name preference. It also wires a sign-out icon that, after a yes/no confirmation,
 * removes the stored subscriber preferences, deletes the saved workplaces through the content
 * resolver and opens the settings tab.
 */
package com.syrelio.snap;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelio.snap.datatype.Workplace;
import com.syrelio.snap.helper.Utils;

public abstract class SubscriberBaseActivity extends SnapBaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after SnapBaseActivity has inflated the layout. Every subclass layout must contain
        // iv_signout, since the listener is set without a null check.
        setStandardButtonClickListener();
    }

    @Override
    protected void onResume() {
        // Reading the preference in onResume rather than onCreate picks up a name changed on
        // another screen when the user returns. A missing name leaves just the welcome text
        // followed by a space.
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        TextView tv_subscriber_name = (TextView) findViewById(R.id.tv_subscriber_name);
        if (tv_subscriber_name != null) {
            tv_subscriber_name.setText(getResources().getString(R.string.user_welcome) + " "
                    + prefs.getString("subscriber_name", ""));
        }
    }

    private void setStandardButtonClickListener() {
        ImageView iv_signout = (ImageView) findViewById(R.id.iv_signout);
        iv_signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SubscriberBaseActivity.this);
                // The dialog is not cancelable, so it closes only through Yes or No.
                builder.setMessage(getString(R.string.confirmation_signout))
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        // Data is cleared before the settings screen is started,
                                        // so that screen sees the signed-out state.
                                        dialog.cancel();

                                        // clear all data
                                        clearDataWhenSignout();

                                        // redirect to settings tab
                                        Intent intent = new Intent(SubscriberBaseActivity.this, SettingsActivity.class);
                                        Utils.startActivityIfNotExist(SubscriberBaseActivity.this, intent);

                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private void clearDataWhenSignout() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("subscriber_id");
        edit.remove("session_token");
        edit.remove("subscriber_company");
        edit.remove("subscriber_name");
        edit.remove("subscriber_phone");
        edit.remove("subscriber_email");
        edit.commit();

        // remove workplace
        ContentResolver resolver = getContentResolver();
        // A null selection and null arguments ask the provider to delete every workplace row.
        resolver.delete(Workplace.CONTENT_URI, null, null);
    }

}
