/*
 * The Tour tab screen: its buttons start either a guided tour of the report flow in trial mode or
 * the instruction pages. The application's shared isTrial flag is set when the tour starts and
 * cleared whenever this tab resumes, so trial mode lasts only while the tour's screens are in
 * front.
 */
package com.syrelio.snap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.syrelio.snap.helper.PreferenceUtils;
import com.syrelio.snap.helper.Utils;

/**
 * The Tour tab: a guided tour of the report flow in trial mode, and the instruction pages.
 */
public class TourActivity extends SnapBaseActivity {

    @Override
    public void setActivityInfo() {
        activity_id = TOUR_ACTIVITY;
    }

    /**
     * The tour starts from this tab and returns to it, so coming back here ends trial mode, as
     * Home does.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((SnapApplication) getApplication()).isTrial = false;
    }

    /**
     * The tour runs the report screens on the "_trial" keys, from fresh trial data, and ends in
     * the submit screen's tour-end dialog without sending anything.
     */
    public void guidedTourClick(View v) {
        ((SnapApplication) getApplication()).isTrial = true;
        PreferenceUtils.deleteTrialData(this);

        // commit() writes synchronously, and it comes after the trial data is cleared, so the
        // fresh tour's created time is stored before the report login screen opens.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong(PreferenceUtils.CREATED_TIME_TRIAL, Utils.getCurrentTimeMillis());
        editor.commit();

        Intent intent = new Intent(this, ReportLoginActivity.class);
        startActivity(intent);
    }

    public void instructionsClick(View v) {
        Intent intent = new Intent(this, InstructionActivity.class);
        startActivity(intent);
    }
}
