/*
 * Runs the subscriber side of the app end to end under Robolectric against the test server.
 * Reports are first sent straight to the service with submitIssue and a subscriber signs in with
 * logIn. The tests then drive the My Workplaces list, a workplace's issues grouped by day, an
 * issue's detail and photo screens, and the subscribe form. They assert on the views and on what
 * the content provider and shared preferences hold afterwards. Each test builds its own server
 * state, so issue ids follow that test's submission order: the first submission is issue 1, the
 * second issue 2.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.datatype.Workplace;
import com.syrelio.snap.datatype.WorkplaceLocation;
import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.helper.SeparatedListAdapter;
import com.syrelio.snap.helper.SuperCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** My workplaces and their issues, a subscriber's issue, subscribing. */
public class SubscriberWorkplacesTest extends SnapTestCase {

    /**
     * The company of the workplace that holds location 101. It is the first section header in My
     * Workplaces, the name stored as subscriber_company, and the title of that workplace's issue
     * list.
     */
    private static final String HARBOURLINE = "Harbourline Construction Pte Ltd";

    /** A reporter's submission, as the service receives it. */
    private void submitIssue(long locationId, String description) throws Exception {
        // The 640 by 480 size matters: acknowledgeAnIssueWithItsPhotos expects the full photo to
        // be 640 wide.
        File photo = writeJpeg(new File(app.getFilesDir(), "issue.jpg"), 640, 480);
        // Checking Status fails the test at the submission rather than at a later screen. The
        // locationId picks the workplace: 101 files the issue under workplace 11 and 201 under
        // workplace 21, as the count assertions below expect.
        assertEquals("Success", post("Services3.asmx/SubmitIssue", photo, "categoryId", "1", "description", description,
                "email", "rita.goh@example.com", "name", "Rita Goh", "contact", "90001111", "latitude", "1.2972",
                "longitude", "103.8515", "address", "12 Bras Basah Road", "locationId", "" + locationId)
                .getString("Status"));
    }

    /**
     * The common entry path to the list screen. Callers may read mWorkplaceAdapter straight away,
     * because this returns only once the adapter holds at least one row.
     */
    private SubscriberNotificationsListActivity openMyWorkplaces() {
        launch(HomeActivity.class).findViewById(R.id.iv_my_workplaces).performClick();
        SubscriberNotificationsListActivity list = follow(SubscriberNotificationsListActivity.class);
        finishTasks();
        // The rows arrive after the load, so running the tasks alone is not taken as enough; the
        // wait polls until the adapter fills.
        waitFor("the workplace list", () -> list.mWorkplaceAdapter.getCount() > 0);
        return list;
    }

    /**
     * The selection is raw SQL with no arguments, for example "_id IN (101,201)", and null counts
     * every row. The cursor is closed before returning so repeated counts leave none open.
     */
    private int count(Uri uri, String selection) {
        Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Collects the cursor behind each section, in the order the map's values() yields them. Every
     * section must be a CursorAdapter, or the cast throws ClassCastException.
     */
    private static List<Cursor> cursors(SeparatedListAdapter adapter) {
        List<Cursor> cursors = new ArrayList<Cursor>();
        for (Adapter section : adapter.sections.values()) {
            cursors.add(((CursorAdapter) section).getCursor());
        }
        return cursors;
    }

    /**
     * Assumes the view shows a BitmapDrawable. Any other drawable throws ClassCastException, and
     * no drawable at all throws NullPointerException.
     */
    private Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void myWorkplacesListsCompaniesAndOpensTheIssuesOfADay() throws Exception {
        // Two issues at location 101 become issues 1 and 2. The update below targets issue 2, the
        // Wet floor report.
        submitIssue(101, "Loose scaffold plank");
        submitIssue(101, "Wet floor");
        logIn("alice.tan@example.com", "1234");
        // The id and token are the ones logIn stored in the preferences. The note on issue 2 is
        // what later makes its status read Acknowledged.
        post("Services2.asmx/UpdateIssue", null, "subscriberId", "" + prefs.getLong("subscriber_id", 0),
                "sessionToken", prefs.getString("session_token", ""), "issueId", "2", "noteOnStatus", "Mopped");

        SubscriberNotificationsListActivity list = openMyWorkplaces();

        // Both workplaces are stored, along with the locations 101 and 201, and both submissions
        // are filed under workplace 11.
        assertEquals(2, count(Workplace.CONTENT_URI, null));
        assertEquals(2, count(WorkplaceLocation.CONTENT_URI, "_id IN (101,201)"));
        assertEquals(2, count(Issue.CONTENT_SUBSCRIBER_URI, "workplace_id=11"));
        assertEquals(HARBOURLINE, prefs.getString("subscriber_company", null));
        SeparatedListAdapter workplaces = list.mWorkplaceAdapter;
        // Four rows: headers at 0 and 2, each followed by one workplace row. Headers are disabled
        // so only rows 1 and 3 can be clicked.
        assertEquals(4, workplaces.getCount());
        assertEquals(HARBOURLINE, workplaces.getItem(0));
        assertEquals("Kestrel Build Pte Ltd", workplaces.getItem(2));
        assertFalse(workplaces.isEnabled(0));
        assertTrue(workplaces.isEnabled(3));

        // Position 1 is the Harbourline workplace row under the first header.
        shadowOf((ListView) list.findViewById(R.id.subscriber_notifications_list)).performItemClick(1);
        SubscriberIssueListActivity issues = follow(SubscriberIssueListActivity.class);
        assertEquals(HARBOURLINE, ((TextView) issues.findViewById(R.id.tv_company_name)).getText().toString());
        ListView lv_issues = issues.findViewById(R.id.lv_issues);
        Adapter days = lv_issues.getAdapter();
        // Position 0 is a header carrying today's date in dd-MM-yyyy form; the two issues follow
        // at positions 1 and 2.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), days.getItem(0));
        assertEquals(4, days.getCount());
        // The order of the two issues within the day is not fixed, so wet finds the Wet floor row.
        // 3 - wet is the other one: if wet is 1 the other is 2, and if wet is 2 the other is 1.
        int wet = ((Issue) days.getItem(1)).getDescription().equals("Wet floor") ? 1 : 2;
        View row = days.getView(wet, null, lv_issues);
        assertEquals("Acknowledged", text(row, R.id.list_item_status));
        // Passing the previous row as convertView also exercises the adapter's view reuse. The
        // reused row must then show the untouched issue with an empty status.
        row = days.getView(3 - wet, row, lv_issues);
        assertEquals("Loose scaffold plank", text(row, R.id.list_item_title));
        assertEquals("", text(row, R.id.list_item_status));
    }

    @Test
    public void refreshDeletesWhatTheServerNoLongerReturns() throws Exception {
        // The list is opened first so that its current section cursors can be captured before the
        // refresh.
        logIn("alice.tan@example.com", "1234");
        SubscriberNotificationsListActivity list = openMyWorkplaces();
        // Workplace 99, its location 999 and issue 77 are written only to the local provider; the
        // server never returns them, so a refresh must delete all three.
        ContentValues workplace = new ContentValues();
        workplace.put("_id", 99);
        workplace.put("number", "9999");
        workplace.put("company", "Gone Pte Ltd");
        app.getContentResolver().insert(Workplace.CONTENT_URI, workplace);
        ContentValues location = new ContentValues();
        location.put("_id", 999);
        location.put("workplace_id", 99);
        app.getContentResolver().insert(WorkplaceLocation.CONTENT_URI, location);
        ContentValues issue = new ContentValues();
        issue.put("_id", 77);
        issue.put("workplace_id", 99);
        app.getContentResolver().insert(Issue.CONTENT_SUBSCRIBER_URI, issue);
        // Submitted after the list was loaded, so the issue at location 201 can only reach the
        // provider through the refresh.
        submitIssue(201, "Blocked fire exit");
        List<Cursor> shown = cursors(list.mWorkplaceAdapter);

        shadowOf(list).clickMenuItem(R.id.mi_refresh);
        finishTasks();
        // The refresh must close every cursor it replaced and leave the new sections' cursors
        // open. Closing may lag behind the tasks, hence the wait.
        waitFor("the replaced sections' cursors to close", () -> shown.stream().allMatch(Cursor::isClosed));
        assertTrue(cursors(list.mWorkplaceAdapter).stream().noneMatch(Cursor::isClosed));

        assertEquals(0, count(Workplace.CONTENT_URI, "_id=99"));
        assertEquals(0, count(WorkplaceLocation.CONTENT_URI, "_id=999"));
        assertEquals(0, count(Issue.CONTENT_SUBSCRIBER_URI, "_id=77"));
        assertEquals(2, count(Workplace.CONTENT_URI, null));
        // The fresh submission at location 201 is stored under workplace 21.
        assertEquals(1, count(Issue.CONTENT_SUBSCRIBER_URI, "workplace_id=21"));
    }

    @Test
    public void acknowledgeAnIssueWithItsPhotos() throws Exception {
        // The only submission, so it is issue 1, and its photos are served under Photos/1_1.
        submitIssue(101, "Exposed wiring");
        logIn("alice.tan@example.com", "1234");
        SubscriberNotificationsListActivity list = openMyWorkplaces();
        shadowOf((ListView) list.findViewById(R.id.subscriber_notifications_list)).performItemClick(1);
        SubscriberIssueListActivity issues = follow(SubscriberIssueListActivity.class);
        // Position 1 is the first issue below the date header.
        shadowOf((ListView) issues.findViewById(R.id.lv_issues)).performItemClick(1);
        SubscriberIssueDetailsActivity details = follow(SubscriberIssueDetailsActivity.class);
        // Kept so the details screen can be relaunched later with the same extras.
        Intent opened = details.getIntent();

        ImageView thumbnail = details.findViewById(R.id.iv_photo_detail);
        // The thumbnail loads asynchronously. Its URL is the photo URL plus _thumb.jpg, and the
        // loaded file is then held in SuperCache.
        waitFor("the thumbnail", () -> thumbnail.getDrawable() != null);
        String photo_url = server.getBaseAddress() + "Photos/1_1";
        assertTrue(SuperCache.getInstance().hasCacheItem(photo_url + "_thumb.jpg"));
        thumbnail.performClick();
        SubscriberPhotoViewActivity photo = follow(SubscriberPhotoViewActivity.class);
        finishTasks();
        // 640 is the width written in submitIssue, so the viewer shows the full photo rather than
        // the thumbnail. The full photo is also cached, under the .jpg URL.
        assertEquals(640, shown(photo.findViewById(R.id.iv_photo)).getWidth());
        assertTrue(SuperCache.getInstance().hasCacheItem(photo_url + ".jpg"));

        // Overwrites the cached thumbnail with a 50 by 40 image. The relaunched screen showing
        // width 50 proves the thumbnail comes from the cache rather than the server.
        writeJpeg(SuperCache.getInstance().getFile(photo_url + "_thumb.jpg"), 50, 40);
        details = launch(SubscriberIssueDetailsActivity.class, opened);
        assertEquals(50, shown(details.findViewById(R.id.iv_photo_detail)).getWidth());

        // A note is typed before acknowledging. On success a toast appears, the button switches to
        // its disabled drawable and the note field is hidden.
        type(details, R.id.et_description, "Area cordoned off");
        ImageView acknowledge = details.findViewById(R.id.iv_action_taken);
        acknowledge.performClick();
        finishTasks();
        assertEquals(app.getString(R.string.updating_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.bt_acknowledged_disabled, shadowOf(acknowledge.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, details.findViewById(R.id.et_description).getVisibility());
        // The change is then checked from the reporting side: the status list requested for
        // informantId 1 must contain Acknowledged.
        ArrayList<NameValuePair> reporter = new ArrayList<NameValuePair>();
        reporter.add(new BasicNameValuePair("informantId", "1"));
        assertTrue(HttpHelper.sendRequestUsingGet(HttpHelper.GET_ISSUE_STATUSES, reporter).contains("\"Acknowledged\""));
    }

    @Test
    public void subscribeToAWorkplaceFromSettings() {
        // Subscribing starts from the Settings tab and needs no login.
        launch(HomeActivity.class).findViewById(R.id.tab_settings).performClick();
        follow(SettingsActivity.class).findViewById(R.id.iv_subscribe_workplace).performClick();
        SubscribeWorkplaceActivity subscribe = follow(SubscribeWorkplaceActivity.class);
        type(subscribe, R.id.et_workplace_id, "2002");
        type(subscribe, R.id.et_email, "alice.tan@example.com");
        type(subscribe, R.id.et_name, "Alice Tan");
        type(subscribe, R.id.et_contact, "91234567");
        subscribe.findViewById(R.id.subscriber_send_button).performClick();
        finishTasks();
        // The form finishes itself after the server confirms.
        assertEquals("You are now subscribed to workplace 2002.", ShadowToast.getTextOfLatestToast());
        assertTrue(subscribe.isFinishing());

        // Only after a login does opening My Workplaces store the workplace subscribed as 2002,
        // under _id 22.
        logIn("alice.tan@example.com", "1234");
        openMyWorkplaces();
        assertEquals(1, count(Workplace.CONTENT_URI, "_id=22"));
    }

    @Test
    public void subscribeFormReportsTheFirstBadFieldThenTheServersError() {
        SubscribeWorkplaceActivity subscribe = launch(SubscribeWorkplaceActivity.class);
        // Each row holds workplace id, email, name, contact and the expected toast. Each row has
        // exactly one bad field: a blank id, an email without a domain, a name with a digit, a
        // phone in "+65 9123" form. The last row passes every local check and shows the server's
        // Unknown workplace error.
        String[][] cases = {
                { " ", "alice.tan@example.com", "Alice Tan", "91234567", app.getString(R.string.enter_workplace_id) },
                { "2002", "alice.tan", "Alice Tan", "91234567", app.getString(R.string.invalid_email) },
                { "2002", "alice.tan@example.com", "4lice", "91234567", app.getString(R.string.invalid_name) },
                { "2002", "alice.tan@example.com", "Alice Tan", "+65 9123", app.getString(R.string.invalid_phone) },
                { "9999", "alice.tan@example.com", "Alice Tan", "91234567", "Unknown workplace" } };
        // The same activity is reused for every row; typing replaces the previous row's values in
        // each field.
        for (String[] c : cases) {
            type(subscribe, R.id.et_workplace_id, c[0]);
            type(subscribe, R.id.et_email, c[1]);
            type(subscribe, R.id.et_name, c[2]);
            type(subscribe, R.id.et_contact, c[3]);
            subscribe.findViewById(R.id.subscriber_send_button).performClick();
            // Running the tasks lets the server case deliver its toast before it is read.
            finishTasks();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // No row may close the form; it stays open after both local and server errors.
        assertFalse(subscribe.isFinishing());
    }
}
