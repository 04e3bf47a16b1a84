/*
 * End-to-end tests of the My issues tab against the test server. The first puts the same issue on
 * the server and in the provider, adds a status note as a subscriber, and follows the list from
 * Home to the detail screen. The second leaves My issues paused while a report is started from
 * Home, then checks the extra panel shown on return.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.helper.ObjectSerializer;
import com.syrelio.snap.service.SnapService;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** My issues listed from the provider, statuses refreshed through SnapService, one opened. */
public class MyIssuesTest extends SnapTestCase {

    @Test
    public void myIssuesShowRefreshedStatusAndOpenAnIssue() throws Exception {
        File photo = writeJpeg(new File(app.getFilesDir(), "p.jpg"), 64, 48);
        // Submitting through the service first yields the server's Id and InformantId, so the
        // provider row inserted next refers to an issue the server knows.
        JSONObject submitted = post("Services3.asmx/SubmitIssue", photo, "categoryId", "1", "description", "Loose scaffold",
                "email", "sam@example.com", "name", "Sam", "contact", "91111111", "latitude", "1.2972",
                "longitude", "103.8515", "address", "12 Bras Basah Road", "locationId", "101").getJSONObject("Result");
        ArrayList<String> photos = new ArrayList<String>();
        photos.add(photo.getPath());
        ContentValues cv = new ContentValues();
        cv.put("_id", submitted.getString("Id"));
        cv.put("informant_id", submitted.getString("InformantId"));
        cv.put("location", "Harbourline Construction Pte Ltd 12 Bras Basah Road");
        cv.put("category", "Working at height");
        cv.put("description", "Loose scaffold");
        // An ArrayList is Serializable, so the photo list can be stored as an ObjectSerializer
        // string.
        cv.put("photo_path", ObjectSerializer.serialize(photos));
        // GregorianCalendar months count from 0, so month 2 shows as 03 in the date asserted at
        // the end.
        cv.put("created_time", new GregorianCalendar(2024, 2, 5, 12, 0).getTimeInMillis());
        app.getContentResolver().insert(Issue.CONTENT_URI, cv);

        JSONObject alice = post("Services2.asmx/Login", null, "email", "alice.tan@example.com", "pin", "1234").getJSONObject("Result");
        // The status note is added as a logged-in subscriber; after its refresh, the list below
        // must show Acknowledged for this issue.
        assertEquals("Success", post("Services2.asmx/UpdateIssue", null, "subscriberId", alice.getString("Id"),
                "sessionToken", alice.getString("SessionToken"), "issueId", submitted.getString("Id"),
                "noteOnStatus", "Fixing").getString("Status"));

        // Bound before launch, so the list screen can refresh statuses through SnapService.
        bindSnapService();
        launch(HomeActivity.class).findViewById(R.id.iv_myissues).performClick();
        MyIssuesActivity issues = follow(MyIssuesActivity.class);
        ListView list = (ListView) issues.findViewById(R.id.lv_submitted_issues);
        // Waits for a data row beyond the headers and footers whose status is already the
        // refreshed one, since the list fills and refreshes after launch.
        waitFor("the acknowledged row", () -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()
                && "Acknowledged".equals(row(list, R.id.tv_status)));
        assertEquals("Loose scaffold", row(list, R.id.tv_issue_title));
        finishTasks();
        assertEquals(View.GONE, issues.findViewById(R.id.pb_loading).getVisibility());

        // Position getHeaderViewsCount() is the first issue row, past the header views.
        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        ViewSubmittedIssueActivity view = follow(ViewSubmittedIssueActivity.class);
        assertEquals("Working at height", text(view, R.id.tv_category_summary));
        assertEquals("Harbourline Construction Pte Ltd 12 Bras Basah Road", text(view, R.id.tv_location_summary));
        assertEquals("Loose scaffold", text(view, R.id.tv_description_summary));
        assertEquals("05-03-2024", text(view, R.id.tv_created_time));
    }

    @Test
    public void anIssueStartedElsewhereShowsItsPanelOnReturn() throws Exception {
        bindSnapService();
        MyIssuesActivity issues = launch(MyIssuesActivity.class);
        // Kept before the next launch replaces it, so this screen can be paused and resumed later.
        ActivityController<? extends Activity> myIssues = front;
        ListView list = (ListView) issues.findViewById(R.id.lv_submitted_issues);
        assertEquals(1, list.getHeaderViewsCount());
        myIssues.pause();

        launch(HomeActivity.class).findViewById(R.id.iv_report).performClick();
        finishTasks();
        follow(ReportLoginActivity.class);
        myIssues.resume();

        // On return, a second header appears for the report started from Home; its title is still
        // --, and tapping it reopens the report login screen.
        assertEquals(2, list.getHeaderViewsCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("--", ((TextView) first.findViewById(R.id.tv_title_incomplete)).getText().toString());
        first.performClick();
        follow(ReportLoginActivity.class);
    }

    private static String row(ListView list, int id) {
        // A fresh view, built with no convertView, for the first row after the headers, so its
        // text comes from the adapter's current data.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
