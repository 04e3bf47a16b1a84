/*
 * Exercises the Tour tab under Robolectric: the guided tour and the fourteen-page instruction
 * pager. The guided tour walks the real report screens while app.isTrial is set, keeping its
 * values under keys ending in _trial. The tour tests first seed a real draft with keepRealDraft.
 * They check that the tour leaves that draft untouched and sends no report. They also check that a
 * tour abandoned half way, by going Home or back to the Tour tab, clears isTrial so that later
 * screens read the real keys again. The main looper is idled wherever a dialog or page change is
 * posted.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.syrelio.snap.helper.ObjectSerializer;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Tour tab's guided tour (the report flow in trial mode) and its instruction pages. */
public class TourTest extends SnapTestCase {

    /**
     * The serialized photo list of the real draft, kept so the stored string can be compared
     * exactly after the tour.
     */
    private String realPhotos;

    private void keepRealDraft() throws Exception {
        realPhotos = ObjectSerializer.serialize(new ArrayList<String>(Collections.singletonList("/data/real.jpg")));
        // commit writes synchronously, so the whole draft, including report_step 5, is in place
        // before any activity launches.
        prefs.edit().putString("name", "Ann Lee").putString("email", "ann@example.com").putString("phone", "91234500")
                .putString("photo", realPhotos).putString("description", "Real leak").putInt("report_step", 5)
                .putLong("created", 1000).putString("address", "8 Victoria Street")
                .putString("company_name", "Harbourline Construction Pte Ltd").commit();
    }

    @Test
    public void guidedTourRunsTheReportOnTrialKeysAndEndsWithoutSending() throws Exception {
        keepRealDraft();
        // A leftover value from an earlier tour. Starting a new tour must remove it and stamp
        // created_trial.
        prefs.edit().putString("description_trial", "an older tour").commit();
        knownLocationNearWorkplaces();
        launch(HomeActivity.class).findViewById(R.id.tab_tour).performClick();

        follow(TourActivity.class).findViewById(R.id.iv_guided_tour).performClick();

        // The click alone turns trial mode on, before the login screen is followed.
        assertTrue(app.isTrial);
        assertFalse(prefs.contains("description_trial"));
        assertTrue(prefs.getLong("created_trial", 0) > 0);
        ReportLoginActivity login = follow(ReportLoginActivity.class);
        // The login screen starts blank rather than showing the real draft's name.
        assertEquals("", text(login, R.id.tv_login_name));
        type(login, R.id.tv_login_name, "Tom Tan");
        type(login, R.id.tv_login_email, "tom@example.com");
        type(login, R.id.tv_login_phone, "98887777");
        login.findViewById(R.id.iv_next).performClick();
        ReportPhotoActivity photo = follow(ReportPhotoActivity.class);
        photo.findViewById(R.id.bt_take_photo).performClick();
        takePhoto(photo);
        photo.findViewById(R.id.iv_next).performClick();
        ReportLocationActivity loc = follow(ReportLocationActivity.class);
        // Five workplace markers are expected near the known location. Position 0 of the list view
        // is the one later stored as location_id_trial 101.
        waitFor("nearby workplaces", () -> loc.mapView.getWorkplaceItemizedOverlay().size() == 5);
        loc.findViewById(R.id.iv_location_listview).performClick();
        shadowOf((ListView) loc.findViewById(R.id.lv_location_search)).performItemClick(0);
        ReportDescriptionActivity description = follow(ReportDescriptionActivity.class);
        type(description, R.id.et_description, "Loose scaffold");
        description.findViewById(R.id.iv_next).performClick();
        ReportSubmitActivity review = follow(ReportSubmitActivity.class);
        // The summary is the company name and the address joined by a space.
        assertEquals("Harbourline Construction Pte Ltd 12 Bras Basah Road", text(review, R.id.tv_location_summary));
        assertEquals("Loose scaffold", text(review, R.id.tv_description_summary));

        review.findViewById(R.id.iv_next).performClick();
        // The end-of-tour dialog is posted, so the looper must run before it can be found.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Guided Tour Ends", shadowOf(end).getTitle().toString());
        // Trial mode is already off once the end dialog shows.
        assertFalse(app.isTrial);
        // An empty result for informantId 1 shows the tour sent no report to the server.
        try (InputStream in = new URL(server.getBaseAddress() + "Services2.asmx/IssueStatuses?informantId=1").openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"Result\":[]"));
        }
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TourActivity tour = follow(TourActivity.class);
        // The tour screen comes back with FLAG_ACTIVITY_CLEAR_TOP, which closes the report screens
        // stacked above it.
        assertTrue("the tour's screens are closed", (tour.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The trial keys hold the tour's entries, while every real key still holds what
        // keepRealDraft stored.
        assertEquals("Tom Tan", prefs.getString("name_trial", null));
        assertEquals(101, prefs.getLong("location_id_trial", 0));
        assertEquals("Ann Lee", prefs.getString("name", null));
        assertEquals("ann@example.com", prefs.getString("email", null));
        assertEquals("91234500", prefs.getString("phone", null));
        assertEquals(realPhotos, prefs.getString("photo", null));
        assertEquals("Real leak", prefs.getString("description", null));
        assertEquals(5, prefs.getInt("report_step", 0));
        assertEquals("8 Victoria Street", prefs.getString("address", null));
    }

    @Test
    public void homeEndsAnAbandonedTourSoTheRealDraftIgnoresTrialValues() throws Exception {
        keepRealDraft();
        // Report step 6, trial values and isTrial set together imitate a tour left open on the
        // review screen.
        prefs.edit().putInt("report_step", 6).putString("description_trial", "Tour text").putString("address_trial", "2 Beach Road")
                .putString("company_name_trial", "Tanjong Marine Works Pte Ltd").commit();
        app.isTrial = true;

        launch(HomeActivity.class).findViewById(R.id.iv_report).performClick();
        // Choosing item 1 of the dialog leads straight to the review screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        ReportSubmitActivity review = follow(ReportSubmitActivity.class);
        assertFalse(app.isTrial);
        // The summary must use the real company and address, not the trial ones, because opening
        // the report from Home cleared trial mode first.
        assertEquals("Harbourline Construction Pte Ltd 8 Victoria Street", text(review, R.id.tv_location_summary));
        assertEquals("Real leak", text(review, R.id.tv_description_summary));
        // Going back must also show the real description on the previous screen.
        review.findViewById(R.id.iv_back).performClick();
        assertEquals("Real leak", text(follow(ReportDescriptionActivity.class), R.id.et_description));
    }

    @Test
    public void backOnTheTourTabEndsAnAbandonedTourSoSettingsShowTheRealDetails() throws Exception {
        keepRealDraft();
        TourActivity tour = launch(TourActivity.class);
        // front is read right after launch, while the Tour screen is in front, so it can be
        // restarted after the tour's first screen is left.
        ActivityController<? extends Activity> tourScreen = front;
        tour.findViewById(R.id.iv_guided_tour).performClick();
        follow(ReportLoginActivity.class).onBackPressed();
        // Backing out of the tour's first screen alone does not end trial mode.
        assertTrue(app.isTrial);

        // Returning to the Tour tab is what clears isTrial.
        tourScreen.restart().resume();

        assertFalse(app.isTrial);
        tour.findViewById(R.id.tab_settings).performClick();
        follow(SettingsActivity.class).findViewById(R.id.iv_change_user_details).performClick();
        // The details screen then shows the real draft's name, not a trial one.
        assertEquals("Ann Lee", text(follow(ChangeUserDetailsActivity.class), R.id.tv_login_name));
    }

    @Test
    public void instructionsPageThroughFourteenPagesWithACircleIndicator() {
        launch(TourActivity.class).findViewById(R.id.iv_instructions).performClick();

        InstructionActivity instructions = follow(InstructionActivity.class);

        ViewPager pager = instructions.findViewById(R.id.viewpager);
        // Fourteen pages: index 13 is the last.
        assertEquals(14, pager.getAdapter().getCount());
        ((CirclePageIndicator) instructions.findViewById(R.id.page_indicator)).setCurrentItem(13);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, pager.getCurrentItem());
        // The pager keeps only some pages as children, in no fixed order, so the loop searches
        // whichever are attached for the last page's text.
        boolean shown = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown |= text(pager.getChildAt(i), R.id.instruction_text).equals(instructions.getString(R.string.instruction_14));
        }
        assertTrue(shown);
    }
}
