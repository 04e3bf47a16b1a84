/*
 * Covers the location step, opened by continuing a draft saved at step 4. A location can come from
 * a marker's balloon, the nearby list, an address search or the map centre. PhoneGeocoder replaces
 * the platform Geocoder so that lookups in both directions return whatever the test puts in
 * places, and phoneKnows sets that to a single address. Each test checks what the step saves:
 * location id, company name, address and coordinates, with id 0 and an empty company when only an
 * address was chosen. Other tests check that the map's worker threads end with the screen and that
 * a disabled provider raises a prompt.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.syrelio.snap.datatype.WorkplaceLocation;
import com.syrelio.snap.datatype.WorkplaceLocationOverlayItem;
import com.syrelio.snap.map.MyItemizedOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The report's location step: a workplace from the map or its list, address search, or the map centre's address. */
@Config(shadows = ReportLocationTest.PhoneGeocoder.class)
public class ReportLocationTest extends SnapTestCase {

    /** The phone's geocoder: it answers every lookup, either way, with the places the test gives. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Static, so it outlives a test; openLocationStep resets it to empty. It is volatile
         * because lookups may run on the screen's worker threads while tests set it on the main
         * thread.
         */
        static volatile List<Address> places = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Returns at most max entries, so a lookup with max 1 gets only the first place.
            return places.subList(0, Math.min(max, places.size()));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                double upperRightLatitude, double upperRightLongitude) {
            // A null places makes the name lookup answer null, which lets the test cover that
            // answer as well as an empty list.
            return places == null ? null : places.subList(0, Math.min(max, places.size()));
        }
    }

    private static void phoneKnows(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        PhoneGeocoder.places = Collections.singletonList(address);
    }

    private ReportLocationActivity openLocationStep() {
        PhoneGeocoder.places = Collections.emptyList();
        knownLocationNearWorkplaces();
        // "created" marks a draft and step 4 is the location step, so continuing from Home's
        // dialog opens it directly.
        prefs.edit().putString("name", "Ann Lee").putLong("created", 1000).putInt("report_step", 4).commit();
        launch(HomeActivity.class).findViewById(R.id.iv_report).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ReportLocationActivity loc = follow(ReportLocationActivity.class);
        // The nearby workplaces arrive asynchronously, so the test waits until all five are
        // markers.
        waitFor("nearby workplaces", () -> loc.mapView.getWorkplaceItemizedOverlay().size() == 5);
        return loc;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private String text(ReportLocationActivity loc) {
        return ((TextView) loc.findViewById(R.id.tv_location)).getText().toString();
    }

    private void assertSaved(long id, String company, String address, double latitude, double longitude) {
        assertEquals(id, prefs.getLong("location_id", -1));
        assertEquals(company, prefs.getString("company_name", null));
        assertEquals(address, prefs.getString("address", null));
        // Coordinates are stored as strings and compared within 1e-5 degrees.
        assertEquals(latitude, Double.parseDouble(prefs.getString("latitude", "0")), 1e-5);
        assertEquals(longitude, Double.parseDouble(prefs.getString("longitude", "0")), 1e-5);
    }

    @Test
    public void tappedMarkerShowsItsBalloonWhoseArrowSavesTheWorkplace() {
        ReportLocationActivity loc = openLocationStep();
        MyItemizedOverlay markers = loc.mapView.getWorkplaceItemizedOverlay();
        WorkplaceLocationOverlayItem victoria = null;
        for (int i = 0; i < markers.size(); i++) {
            WorkplaceLocationOverlayItem item = (WorkplaceLocationOverlayItem) markers.getItem(i);
            // The marker for location 102 is found by id, not by its position in the overlay.
            if (item.getWorkplaceLocation().getId() == 102) {
                victoria = item;
            }
        }
        Point at = loc.mapView.toPixels(victoria.getPoint(), null);

        touch(loc.mapView, MotionEvent.ACTION_DOWN, at.x, at.y - 10);
        touch(loc.mapView, MotionEvent.ACTION_UP, at.x, at.y - 10);
        // Idling the main looper runs the posted tap handling before the balloon is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Harbourline Construction Pte Ltd", ((TextView) loc.mapView.findViewById(R.id.balloon_item_title)).getText().toString());
        assertEquals("8 Victoria Street", ((TextView) loc.mapView.findViewById(R.id.balloon_item_snippet)).getText().toString());
        // The tap also puts the workplace's address into the location field.
        assertEquals("8 Victoria Street", text(loc));
        loc.mapView.findViewById(R.id.iv_balloon_next).performClick();
        follow(ReportDescriptionActivity.class);
        assertSaved(102, "Harbourline Construction Pte Ltd", "8 Victoria Street", 1.2950, 103.8545);
    }

    @Test
    public void listShowsNearbyWorkplacesByDistanceAndARowSavesIt() {
        ReportLocationActivity loc = openLocationStep();

        loc.findViewById(R.id.iv_location_listview).performClick();

        ListView list = loc.findViewById(R.id.lv_location_search);
        // One row per nearby workplace, closest first. Row 1 below saves the second-closest.
        assertEquals(5, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Harbourline Construction Pte Ltd", ((TextView) first.findViewById(R.id.tv_workplace_company)).getText().toString());
        assertEquals("12 Bras Basah Road", ((TextView) first.findViewById(R.id.tv_workplace_address)).getText().toString());
        shadowOf(list).performItemClick(1);
        follow(ReportDescriptionActivity.class);
        assertSaved(201, "Kestrel Build Pte Ltd", "40 Queen Street", 1.2940, 103.8530);
    }

    @Test
    public void addressSearchCentresTheMapOrSaysItCannotFindIt() {
        ReportLocationActivity loc = openLocationStep();
        phoneKnows("1 Raffles Place", 1.2840, 103.8510);
        ((TextView) loc.findViewById(R.id.tv_location)).setText("raffles place");

        loc.findViewById(R.id.iv_search).performClick();
        finishTasks();

        // GeoPoint takes microdegrees, so latitude 1.2840 becomes 1284000.
        assertEquals(new GeoPoint(1284000, 103851000), loc.mapView.getMapCenter());
        assertEquals("1 Raffles Place", text(loc));

        // An empty answer shows the cannot-find toast and leaves the map centre where the previous
        // search put it.
        PhoneGeocoder.places = Collections.emptyList();
        ((TextView) loc.findViewById(R.id.tv_location)).setText("nowhere at all");
        loc.findViewById(R.id.iv_search).performClick();
        finishTasks();
        assertEquals(app.getString(R.string.cannot_find_location), ShadowToast.getTextOfLatestToast());
        assertEquals(new GeoPoint(1284000, 103851000), loc.mapView.getMapCenter());

        // a geocoder with no match or no backend answers null
        PhoneGeocoder.places = null;
        ShadowToast.reset();
        loc.findViewById(R.id.iv_search).performClick();
        finishTasks();
        assertEquals(app.getString(R.string.cannot_find_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextWithAnEmptyFieldSavesTheMapCentresAddress() {
        ReportLocationActivity loc = openLocationStep();
        // The field starts empty, so Next reverse-geocodes the map centre and saves that address
        // with id 0 and an empty company.
        assertEquals("", text(loc));
        phoneKnows("20 Hill Street", 1.2966, 103.8520);

        loc.findViewById(R.id.iv_next).performClick();
        finishTasks();

        follow(ReportDescriptionActivity.class);
        assertSaved(0, "", "20 Hill Street", 1.2966, 103.8520);
    }

    @Test
    public void draggedMapBroadcastsItsCentreAddressIntoTheField() {
        ReportLocationActivity loc = openLocationStep();
        GeoPoint before = loc.mapView.getMapCenter();
        phoneKnows("5 Coleman Street", 1.2930, 103.8500);

        touch(loc.mapView, MotionEvent.ACTION_DOWN, 300, 300);
        // Dragging 100 pixels up moves the centre south, which the latitude check confirms.
        touch(loc.mapView, MotionEvent.ACTION_MOVE, 300, 200);
        touch(loc.mapView, MotionEvent.ACTION_UP, 300, 200);

        // The centre's address arrives after the drag, so the test waits for the field to show it.
        waitFor("the centre's address", () -> text(loc).equals("5 Coleman Street"));
        assertTrue(loc.mapView.getMapCenter().getLatitudeE6() < before.getLatitudeE6());
    }

    @Test
    public void savedLocationRecentresTheMapAndIsKeptOnNext() {
        // A location saved on an earlier visit: the step recentres on it, shows its address, and
        // Next keeps its id and company.
        prefs.edit().putString("latitude", "1.299").putString("longitude", "103.85").putString("address", "3 Stamford Road")
                .putString("company_name", "Harbourline Construction Pte Ltd").putLong("location_id", 103).commit();

        ReportLocationActivity loc = openLocationStep();

        assertEquals(new GeoPoint(1299000, 103850000), loc.mapView.getMapCenter());
        assertEquals("3 Stamford Road", text(loc));
        loc.findViewById(R.id.iv_next).performClick();
        follow(ReportDescriptionActivity.class);
        assertSaved(103, "Harbourline Construction Pte Ltd", "3 Stamford Road", 1.299, 103.85);
    }

    /** A continued draft whose location step saved 40 Queen Street. */
    private void draftAtQueenStreet() {
        prefs.edit().putString("latitude", "1.294").putString("longitude", "103.853").putString("address", "40 Queen Street")
                .putString("company_name", "Kestrel Build Pte Ltd").putLong("location_id", 201).commit();
    }

    @Test
    public void aNewChoiceOnAResumedStepReplacesTheSavedWorkplace() {
        draftAtQueenStreet();
        ReportLocationActivity loc = openLocationStep();
        loc.findViewById(R.id.iv_location_listview).performClick();
        ListView list = loc.findViewById(R.id.lv_location_search);
        int beachRoad = 0;
        // The row is found by address because the list is ordered by distance.
        while (!((WorkplaceLocation) list.getAdapter().getItem(beachRoad)).getAddress().equals("2 Beach Road")) {
            beachRoad++;
        }
        shadowOf(list).performItemClick(beachRoad);
        follow(ReportDescriptionActivity.class);
        // The list choice replaces all five saved values of the draft.
        assertSaved(301, "Tanjong Marine Works Pte Ltd", "2 Beach Road", 1.2980, 103.8560);

        // The same draft again: a search followed by Next saves the searched address with id 0 and
        // an empty company, dropping the saved workplace.
        draftAtQueenStreet();
        ReportLocationActivity again = openLocationStep();
        phoneKnows("1 Raffles Place", 1.2840, 103.8510);
        ((TextView) again.findViewById(R.id.tv_location)).setText("raffles place");
        again.findViewById(R.id.iv_search).performClick();
        finishTasks();
        again.findViewById(R.id.iv_next).performClick();
        follow(ReportDescriptionActivity.class);
        assertSaved(0, "", "1 Raffles Place", 1.2840, 103.8510);
    }

    @Test
    public void theMapsFetchThreadsEndWithTheScreen() {
        // A snapshot of existing threads, so only threads started by the step are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        openLocationStep();
        List<Thread> fetchers = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // "pool-" is the prefix of threads made by the default thread factory of
            // java.util.concurrent.Executors, so these are executor workers the step started.
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                fetchers.add(thread);
            }
        }
        assertTrue(fetchers.size() > 0);

        // The screen is driven through pause, stop and destroy, after which every worker must end.
        front.pause().stop().destroy();

        waitFor("the fetch threads to end", () -> fetchers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void aProviderOffAsksToTurnLocationOn() {
        // The network provider is disabled before the step opens, so the enable-location dialog is
        // showing once the step is up.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        openLocationStep();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.enable_gps_title), shadowOf(dialog).getTitle().toString());
    }
}
