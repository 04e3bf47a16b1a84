/*
 * Walks the reporting wizard from Home screen by screen and checks both the screens and the draft
 * kept in preferences. A full report runs through details, photos, category, location, description
 * and submit. The details step is skipped when name, email and phone are saved, and the category
 * step is skipped when the category list has one entry; each skip lowers the step total and
 * changes the step images. "created" marks a started draft and "report_step" its position, and
 * both Home's report dialog and the My Issues panel resume from it. offline stops the replacement
 * server for one action and restarts it on the same port, so later steps and tests still reach it.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.datatype.WorkplaceLocation;
import com.syrelio.snap.helper.ObjectSerializer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reporting a new issue from Home, and continuing the last unfinished one. */
public class ReportFlowTest extends SnapTestCase {

    @Test
    public void reportsAnIssueFromHome() throws Exception {
        // The location step below waits for at least one workplace marker.
        knownLocationNearWorkplaces();
        HomeActivity home = launch(HomeActivity.class);
        click(home, R.id.iv_report);
        // Lets the background work started by the click finish before the next screen is followed.
        finishTasks();
        ReportLoginActivity login = follow(ReportLoginActivity.class);
        fillDetails(login, "Dana Koh", "dana.koh@example.com", "91112222");
        click(login, R.id.iv_next);
        ReportPhotoActivity photo = follow(ReportPhotoActivity.class);
        click(photo, R.id.bt_take_photo);
        takePhoto(photo);
        click(photo, R.id.iv_next);
        ReportCategoryActivity category = follow(ReportCategoryActivity.class);
        click(category, R.id.category_bar);
        // Picks the second entry of the category dialog. Its name is the category asserted on the
        // stored issue below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(category, R.id.iv_next);
        ReportLocationActivity loc = follow(ReportLocationActivity.class);
        waitFor("markers", () -> loc.mapView.getWorkplaceItemizedOverlay().size() > 0);
        click(loc, R.id.iv_location_listview);
        shadowOf((ListView) loc.findViewById(R.id.lv_location_search)).performItemClick(0);
        // Row 0 of the nearby list is kept so the stored location text can be checked against its
        // company name and address.
        WorkplaceLocation picked = loc.nearby_workplace_locations.get(0);
        ReportDescriptionActivity description = follow(ReportDescriptionActivity.class);
        type(description, R.id.et_description, "Loose scaffold board on level 3");
        click(description, R.id.iv_next);
        ReportSubmitActivity submit = follow(ReportSubmitActivity.class);
        click(submit, R.id.iv_next);
        finishTasks();
        ReportAcknowledgeActivity ack = follow(ReportAcknowledgeActivity.class);

        // The server numbers the first issue 1, and the acknowledgement shows that number.
        assertTrue(text(ack, R.id.tv_track_issue).endsWith("Your issue number is 1"));
        click(ack, R.id.iv_like);
        // The like button hides at once, but the like reaches the server asynchronously, hence the
        // waitFor.
        assertEquals(View.GONE, ack.findViewById(R.id.iv_like).getVisibility());
        waitFor("the like", () -> server.getLikeCount() == 1);
        // The captured photo must be served back by the server under the issue's photo path with
        // status 200.
        HttpURLConnection photoUrl = (HttpURLConnection) new URL(server.getBaseAddress() + "Photos/1_1.jpg").openConnection();
        assertEquals(200, photoUrl.getResponseCode());
        try (Cursor c = app.getContentResolver().query(Issue.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("1", c.getString(c.getColumnIndexOrThrow("_id")));
            assertEquals("Machinery and equipment", c.getString(c.getColumnIndexOrThrow("category")));
            assertEquals("Loose scaffold board on level 3", c.getString(c.getColumnIndexOrThrow("description")));
            // The provider stores the location as company name, a space, then the address.
            assertEquals(picked.getCompany_name() + " " + picked.getAddress(), c.getString(c.getColumnIndexOrThrow("location")));
        }
    }

    @Test
    public void continuesTheLastIssueFromHomeAndMyIssues() throws Exception {
        // With details saved, Home goes straight to the photo step, so no details screen is
        // followed.
        saveDetails();
        bindSnapService();
        HomeActivity home = launch(HomeActivity.class);
        click(home, R.id.iv_report);
        finishTasks();
        ReportPhotoActivity photo = follow(ReportPhotoActivity.class);
        click(photo, R.id.bt_take_photo);
        takePhoto(photo);
        click(photo, R.id.iv_next);
        follow(ReportCategoryActivity.class);
        // The draft is left at the category step, so the relaunched Home finds an unfinished
        // report.
        home = launch(HomeActivity.class);
        finishTasks();

        click(home, R.id.iv_report);
        // The dialog's second item continues the draft at the category step, which shows the
        // category already set in the draft.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ReportCategoryActivity category = follow(ReportCategoryActivity.class);
        assertEquals("Working at height", text(category, R.id.tv_category));
        click(home, R.id.iv_myissues);
        MyIssuesActivity myIssues = follow(MyIssuesActivity.class);
        View panel = incompletePanel(myIssues);
        // Row 0 of My Issues is the unfinished draft, titled "--" here. Tapping it also resumes at
        // the category step.
        assertEquals("--", ((TextView) panel.findViewById(R.id.tv_title_incomplete)).getText().toString());
        panel.performClick();
        follow(ReportCategoryActivity.class);
    }

    @Test
    public void stepCountFollowsSavedNameAndCategoryCount() throws Exception {
        // Each case gives: details saved, a single cached category, the expected step total, the
        // previous-step image on the photo step, and the screen that follows photos. For example,
        // with neither skip there are 6 steps; with both skips there are 4, and photos lead
        // straight to location.
        Object[][] cases = {
            { false, false, 6, 2, ReportCategoryActivity.class },
            { true, false, 5, 1, ReportCategoryActivity.class },
            { false, true, 5, 2, ReportLocationActivity.class },
            { true, true, 4, 1, ReportLocationActivity.class } };
        for (Object[] c : cases) {
            boolean named = (Boolean) c[0];
            int total = (Integer) c[2];
            // Clearing preferences stops saved details or a cached list from leaking into the next
            // case.
            prefs.edit().clear().commit();
            if (named) {
                saveDetails();
            }
            if ((Boolean) c[1]) {
                // The one-entry list is used because the report starts offline below, and one
                // category means the category step is skipped.
                prefs.edit().putString("category_list", "[{\"Id\":\"7\",\"Name\":\"Electrical\"}]").commit();
            }
            HomeActivity home = launch(HomeActivity.class);
            finishTasks();
            // c[1] also sets the offline flag, since the cached list is what the wizard falls back
            // to when the server is unreachable.
            startReport(home, (Boolean) c[1]);
            String label = "named " + named + ", total " + total;
            assertEquals(label, total, prefs.getInt("total_report_steps", 0));
            if (!named) {
                ReportLoginActivity login = follow(ReportLoginActivity.class);
                assertImages(label, login, 1, R.drawable.report_previous_step_1, nextImage(total));
                fillDetails(login, "Dana Koh", "dana.koh@example.com", "91112222");
                click(login, R.id.iv_next);
            }
            ReportPhotoActivity photo = follow(ReportPhotoActivity.class);
            // Without a details step, photos is the first step and its back image shows step 1;
            // otherwise it shows step 2.
            int previous = (Integer) c[3] == 1 ? R.drawable.report_previous_step_1 : R.drawable.report_previous_step_2;
            assertImages(label, photo, 2, previous, nextImage(total));
            click(photo, R.id.bt_take_photo);
            takePhoto(photo);
            click(photo, R.id.iv_next);
            // The next screen is read from the started intent, so the test needs no follow.
            assertEquals(label, ((Class<?>) c[4]).getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void categoriesFallBackToTheCachedListOffline() throws Exception {
        saveDetails();
        HomeActivity home = launch(HomeActivity.class);
        finishTasks();
        startReport(home, true);
        // Offline with no cached list, the report cannot start: a toast appears, no screen opens,
        // and "created" stays 0, so no draft begins.
        assertEquals(app.getString(R.string.no_active_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertEquals(0, prefs.getLong("created", 0));

        // With two cached categories, the first becomes the current selection and the count is
        // stored as 2.
        prefs.edit().putString("category_list", "[{\"Id\":\"7\",\"Name\":\"Electrical\"},{\"Id\":\"8\",\"Name\":\"Fire\"}]").commit();
        startReport(home, true);
        follow(ReportPhotoActivity.class);
        assertEquals("7", prefs.getString("category_id", null));
        assertEquals("Electrical", prefs.getString("category", null));
        assertEquals(2, prefs.getInt("category_count", 0));
    }

    @Test
    public void detailsFormNamesTheFirstBadField() {
        ReportLoginActivity login = launch(ReportLoginActivity.class);
        // Each case has its first bad field in the order name, email, phone, and the toast names
        // that field. In the third case only the phone is wrong, because of its space.
        String[][] cases = {
            { "", "dana.koh", "", app.getString(R.string.invalid_name) },
            { "Dana Koh", "dana.koh@", "", app.getString(R.string.invalid_email) },
            { "Dana Koh", "dana.koh@example.com", "9111 2222", app.getString(R.string.invalid_phone) } };
        for (String[] c : cases) {
            fillDetails(login, c[0], c[1], c[2]);
            click(login, R.id.iv_next);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertNull(nextStarted());
            // Details are never saved while a field is invalid.
            assertNull(prefs.getString("name", null));
        }
    }

    @Test
    public void continueOpensTheSavedStepFromBothPlaces() {
        bindSnapService();
        // A non-zero "created" marks a draft, so Home's report button offers to continue it.
        prefs.edit().putLong("created", 1000).commit();
        HomeActivity home = launch(HomeActivity.class);
        finishTasks();
        MyIssuesActivity myIssues = launch(MyIssuesActivity.class);
        Class<?>[] screens = { ReportLoginActivity.class, ReportPhotoActivity.class, ReportCategoryActivity.class,
                ReportLocationActivity.class, ReportDescriptionActivity.class, ReportSubmitActivity.class,
                ReportLoginActivity.class };
        // Steps 1 to 6 map to the screens in order. Step 11 lies outside that range and opens the
        // details screen.
        int[] steps = { 1, 2, 3, 4, 5, 6, 11 };
        for (int i = 0; i < steps.length; i++) {
            prefs.edit().putInt("report_step", steps[i]).commit();
            click(home, R.id.iv_report);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals("home, step " + steps[i], screens[i].getName(), nextStarted().getComponent().getClassName());
            incompletePanel(myIssues).performClick();
            assertEquals("my issues, step " + steps[i], screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void refusedOrFailedSubmitShowsAToast() throws Exception {
        saveDetails();
        // A complete draft with an empty photo list. The replacement server answers "Failed", and
        // the screen shows that as a toast.
        prefs.edit().putString("category_id", "1").putString("description", "Loose board")
                .putString("photo", ObjectSerializer.serialize(new ArrayList<String>())).commit();
        ReportSubmitActivity submit = launch(ReportSubmitActivity.class);
        click(submit, R.id.iv_next);
        finishTasks();
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());

        // With the server down, the screen shows its own failure text and starts nothing.
        offline(() -> {
            click(submit, R.id.iv_next);
            finishTasks();
        });
        assertEquals("Server request failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // a draft with no stored photo list is still sent, and the service gives its answer
        prefs.edit().remove("photo").commit();
        ReportSubmitActivity no_photos = launch(ReportSubmitActivity.class);
        click(no_photos, R.id.iv_next);
        finishTasks();
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        try (Cursor c = app.getContentResolver().query(Issue.CONTENT_URI, null, null, null, null)) {
            // No refused or failed submission stored an issue locally.
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void photoStepNeedsAPhotoAndTakesAtMostThree() throws Exception {
        ReportPhotoActivity photo = launch(ReportPhotoActivity.class);
        click(photo, R.id.iv_next);
        // Next without any photo shows provide_photo and stays on the step.
        assertEquals(app.getString(R.string.provide_photo), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        for (int i = 0; i < 3; i++) {
            click(photo, R.id.bt_take_photo);
            takePhoto(photo);
        }
        // Resetting ensures each asserted toast comes from the click right after it, not from the
        // captures.
        ShadowToast.reset();
        click(photo, R.id.bt_take_photo);
        assertEquals(app.getString(R.string.max_photos), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(photo, R.id.bt_select_photo);
        assertEquals(app.getString(R.string.max_photos), ShadowToast.getTextOfLatestToast());
        // Neither full-list button starts the camera or the picker, and the counter stays at 3.
        assertNull(shadowOf(photo).getNextStartedActivityForResult());
        assertEquals("3", text(photo, R.id.tv_number));
        // A set of the stored paths has three members, so no two captures share a file.
        assertEquals("each capture is its own file", 3, new HashSet<Object>((List<?>) ObjectSerializer.deserialize(prefs.getString("photo", null))).size());
    }

    private void startReport(HomeActivity home, boolean offline) throws Exception {
        if (offline) {
            offline(() -> {
                click(home, R.id.iv_report);
                finishTasks();
            });
        } else {
            click(home, R.id.iv_report);
            finishTasks();
        }
    }

    /** The service can't be reached while the action runs: the replacement server stops, then starts again on its port. */
    private void offline(Runnable action) throws Exception {
        // The port is read before stopping, so the restarted server listens where the app's base
        // address points.
        int port = new URL(server.getBaseAddress()).getPort();
        server.stop();
        try {
            action.run();
        } finally {
            // Restarting in finally brings the server back even when the action throws.
            server = snapserver.SnapServer.start(port);
        }
    }

    private static View incompletePanel(MyIssuesActivity myIssues) {
        ListView list = (ListView) myIssues.findViewById(R.id.lv_submitted_issues);
        // Builds row 0 directly through the adapter instead of waiting for the list to lay out.
        return list.getAdapter().getView(0, null, list);
    }

    private void saveDetails() {
        prefs.edit().putString("name", "Dana Koh").putString("email", "dana.koh@example.com").putString("phone", "91112222").commit();
    }

    private static int nextImage(int total) {
        // A total of 4 or 5 selects its own next-step image; any other total gets the step-6
        // image.
        return total == 4 ? R.drawable.report_next_step_4 : total == 5 ? R.drawable.report_next_step_5 : R.drawable.report_next_step_6;
    }

    private static void assertImages(String label, Activity screen, int step, int previous, int next) {
        assertEquals(label + ", step " + step + " back", previous, resOf(screen, R.id.iv_back));
        assertEquals(label + ", step " + step + " next", next, resOf(screen, R.id.iv_next));
    }

    private static int resOf(Activity screen, int id) {
        // Compares images by the resource id the drawable was created from, not by pixels.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void fillDetails(Activity login, String name, String email, String phone) {
        type(login, R.id.tv_login_name, name);
        type(login, R.id.tv_login_email, email);
        type(login, R.id.tv_login_phone, phone);
    }

}
