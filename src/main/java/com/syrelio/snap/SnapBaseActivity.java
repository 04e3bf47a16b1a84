/*
 * Base for the app's screens. Each subclass names itself through setActivityInfo with one of the
 * integer ids below. The base class then uses that single activity_id to choose the layout, mark
 * the selected bottom-tab icon and pick the analytics event name. onCreate runs setActivityInfo,
 * inflateLayout and setTabItemClickListener in that fixed order, because the layout switch reads
 * activity_id and the tab lookup needs the inflated views. onStart opens a Flurry session and,
 * when the id maps to an event name, logs it on a separate thread; onStop closes the session.
 */
package com.syrelio.snap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.syrelio.snap.helper.Utils;
import com.syrelio.snap.thread.FlurryTrackEventThread;

/**
 * Subclasses must assign activity_id inside setActivityInfo. The int constants below are the only
 * values the switches recognise. Each must differ from all the others, because they share case
 * labels in the same switch statements and a duplicate label would not compile; the numbering
 * itself is not contiguous and carries no order.
 */
public abstract class SnapBaseActivity extends FragmentActivity {

    // report issue
    public final static int REPORT_LOGIN_ACTIVITY = 1;
    public final static int REPORT_PHOTO_ACTIVITY = 2;
    public final static int REPORT_CATEGORY_ACTIVITY = 3;
    public final static int REPORT_LOCATION_ACTIVITY = 4;
    public final static int REPORT_DESCRIPTION_ACTIVITY = 5;
    public final static int REPORT_SUBMIT_ACTIVITY = 6;
    public final static int REPORT_ACKNOWLEDGE_ACTIVITY = 11;

    // tabs
    public final static int HOME_ACTIVITY = 7;
    public final static int SUBSCRIBER_ACTIVITY = 8;
    public final static int SETTINGS_ACTIVITY = 9;
    public final static int TOUR_ACTIVITY = 10;

    // subscriber
    public final static int SUBSCRIBER_CHANGE_PIN_ACTIVITY = 20;
    public final static int SUBSCRIBER_NOTIFICATIONS_LIST_ACTIVITY = 12;
    public final static int SUBSCRIBER_EDIT_PROFILE_ACTIVITY = 13;
    public final static int SUBSCRIBER_ISSUELIST_ACTIVITY = 14;
    public final static int SUBSCRIBER_ISSUEDETAILS_ACTIVITY = 15;
    public final static int SUBSCRIBER_PHOTOVIEW_ACTIVITY = 16;

    public final static int VIEW_SUBMITTED_ISSUE_ACTIVITY = 17;

    public final static int INSTRUCTION_ACTIVITY = 18;

    public final static int SUBSCRIBE_WORKPLACE_ACTIVITY = 19;

    public final static int CHANGE_USER_ACTIVITY = 101;

    public final static int MY_ISSUE_ACTIVITY = 102;

    /**
     * Stays 0 until setActivityInfo assigns it. 0 matches no case, so a subclass that skips the
     * assignment gets no layout, no selected tab and no tracked event.
     */
    protected int activity_id;

    /**
     * The three calls must stay in this order. setActivityInfo fills activity_id, inflateLayout
     * reads it to call setContentView, and setTabItemClickListener uses findViewById, which only
     * finds the tab views once the content view exists. A subclass's own view lookups therefore
     * belong after its super.onCreate call.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setActivityInfo();

        inflateLayout();

        setTabItemClickListener();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start opens an analytics session that onStop ends, so sessions follow the visible
        // lifetime of the screen.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // Stays empty for ids with no case below, such as REPORT_LOCATION_ACTIVITY,
        // SUBSCRIBER_EDIT_PROFILE_ACTIVITY or CHANGE_USER_ACTIVITY. The empty check below then
        // skips logging.
        String event_id = "";
        switch (activity_id) {
            case REPORT_LOGIN_ACTIVITY:
                event_id = "Report login page";
                break;
            case REPORT_PHOTO_ACTIVITY:
                event_id = "Report photo page";
                break;
            case REPORT_CATEGORY_ACTIVITY:
                event_id = "Report category page";
                break;
            case REPORT_LOCATION_ACTIVITY:
                break;
            case REPORT_DESCRIPTION_ACTIVITY:
                event_id = "Report description page";
                break;
            case REPORT_SUBMIT_ACTIVITY:
                event_id = "Report submission page";
                break;
            case REPORT_ACKNOWLEDGE_ACTIVITY:
                event_id = "Report success page";
                break;
            case HOME_ACTIVITY:
                event_id = "Home page";
                break;
            case SUBSCRIBER_ACTIVITY:
                event_id = "Subscriber login";
                break;
            case SETTINGS_ACTIVITY:
                event_id = "Settings";
                break;
            case TOUR_ACTIVITY:
                event_id = "Tour";
                break;
            case SUBSCRIBER_CHANGE_PIN_ACTIVITY:
                event_id = "Subscriber change pin page";
                break;
            case SUBSCRIBER_NOTIFICATIONS_LIST_ACTIVITY:
                event_id = "Subscriber's workplaces";
                break;
            case SUBSCRIBER_ISSUELIST_ACTIVITY:
                event_id = "Subscriber's issues";
                break;
            case SUBSCRIBER_ISSUEDETAILS_ACTIVITY:
                event_id = "Subscriber's issue detail";
                break;
            case INSTRUCTION_ACTIVITY:
                event_id = "Instruction page";
                break;
            case MY_ISSUE_ACTIVITY:
                event_id = "My issues page";
                break;
            case SUBSCRIBE_WORKPLACE_ACTIVITY:
                event_id = "Subscribe to workplace page";
                break;
            default:
                break;
        }

        if (!event_id.equals("")) {
            // Logging runs on its own thread, so onStart does not wait for it. A new thread starts
            // on every onStart, so coming back to a screen logs it again.
            new FlurryTrackEventThread(event_id).start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the session opened in onStart.
        FlurryAgent.onEndSession(this);
    }

    /**
     * Maps activity_id to its layout resource. An id without a case, such as 0, leaves the
     * activity with no content view, and later findViewById lookups for layout ids then return
     * null.
     */
    private void inflateLayout() {

        switch (activity_id) {
            case REPORT_LOGIN_ACTIVITY:
                setContentView(R.layout.report_login);
                break;
            case REPORT_PHOTO_ACTIVITY:
                setContentView(R.layout.report_photo);
                break;
            case REPORT_CATEGORY_ACTIVITY:
                setContentView(R.layout.report_category);
                break;
            case REPORT_LOCATION_ACTIVITY:
                setContentView(R.layout.report_location);
                break;
            case REPORT_DESCRIPTION_ACTIVITY:
                setContentView(R.layout.report_description);
                break;
            case REPORT_SUBMIT_ACTIVITY:
                setContentView(R.layout.report_submit);
                break;
            case REPORT_ACKNOWLEDGE_ACTIVITY:
                setContentView(R.layout.report_acknowledge);
                break;
            case HOME_ACTIVITY:
                setContentView(R.layout.tab_home);
                break;
            case SUBSCRIBER_ACTIVITY:
                setContentView(R.layout.tab_subscriber_login);
                break;
            case SETTINGS_ACTIVITY:
                setContentView(R.layout.tab_settings);
                break;
            case TOUR_ACTIVITY:
                setContentView(R.layout.tab_tour);
                break;
            case SUBSCRIBER_CHANGE_PIN_ACTIVITY:
                setContentView(R.layout.activity_subscriber_change_pin);
                break;
            case SUBSCRIBER_NOTIFICATIONS_LIST_ACTIVITY:
                setContentView(R.layout.subscriber_notifications_list);
                break;
            case SUBSCRIBER_EDIT_PROFILE_ACTIVITY:
                setContentView(R.layout.subscriber_edit_profile);
                break;
            case SUBSCRIBER_ISSUELIST_ACTIVITY:
                setContentView(R.layout.subscriber_issuelist_main);
                break;
            case SUBSCRIBER_ISSUEDETAILS_ACTIVITY:
                setContentView(R.layout.subscriber_issue_details);
                break;
            case VIEW_SUBMITTED_ISSUE_ACTIVITY:
                setContentView(R.layout.view_submitted_issue);
                break;
            case SUBSCRIBER_PHOTOVIEW_ACTIVITY:
                setContentView(R.layout.detail_photoview);
                break;
            case INSTRUCTION_ACTIVITY:
                setContentView(R.layout.activity_instruction);
                break;
            case SUBSCRIBE_WORKPLACE_ACTIVITY:
                setContentView(R.layout.tab_subscribe_workplace);
                break;
            case MY_ISSUE_ACTIVITY:
                setContentView(R.layout.myissues);
                break;
            case CHANGE_USER_ACTIVITY:
                setContentView(R.layout.change_user_details);
            default:
                break;
        }

    }

    /**
     * Each subclass when initializing must set its activity_id
     */
    public abstract void setActivityInfo();

    /**
     * Looks up the three tab icons, which exist only in layouts that include the tab bar. Each
     * icon that is found gets a listener that opens its screen through
     * Utils.startActivityIfNotExist; lookups that return null are skipped.
     */
    private void setTabItemClickListener() {

        ImageView iv_tab_home = (ImageView) findViewById(R.id.tab_home);
        ImageView iv_tab_settings = (ImageView) findViewById(R.id.tab_settings);
        ImageView iv_tab_tour = (ImageView) findViewById(R.id.tab_tour);

        // Only the three tab screens mark an icon as selected, to show the current tab; every
        // other screen leaves all icons unselected.
        switch (activity_id) {
            case HOME_ACTIVITY:
                iv_tab_home.setSelected(true);
                break;
            case SETTINGS_ACTIVITY:
                iv_tab_settings.setSelected(true);
                break;
            case TOUR_ACTIVITY:
                iv_tab_tour.setSelected(true);
                break;
            default:
                break;
        }

        if (iv_tab_home != null) {
            iv_tab_home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SnapBaseActivity.this, HomeActivity.class);
                    Utils.startActivityIfNotExist(SnapBaseActivity.this, intent);
                }
            });
        }

        if (iv_tab_settings != null) {
            iv_tab_settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(SnapBaseActivity.this, SettingsActivity.class);
                    Utils.startActivityIfNotExist(SnapBaseActivity.this, intent);

                }
            });
        }

        if (iv_tab_tour != null) {
            iv_tab_tour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SnapBaseActivity.this, TourActivity.class);
                    Utils.startActivityIfNotExist(SnapBaseActivity.this, intent);
                }
            });
        }

    }
}
