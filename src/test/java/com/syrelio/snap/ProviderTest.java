/*
 * Exercises the app's content provider only through the ContentResolver, covering each table's
 * insert, query, update, delete and bulk insert. row builds ContentValues from alternating key and
 * value arguments, and column reads one column of a query into strings in cursor order. The
 * asserted orders fix each table's default sort: issues come back by ascending created_time, and
 * workplace 11 comes before 12 whatever the insert order. A table URI under BASE plus a numeric
 * segment addresses a single row. The tests also check the cascade from workplaces to their
 * locations and issues.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.datatype.Workplace;
import com.syrelio.snap.datatype.WorkplaceLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The content provider's tables through the content resolver, with its upsert, id URIs and cascades. */
public class ProviderTest extends SnapTestCase {

    private static final Uri BASE = Uri.parse("content://com.syrelio.snap.provider/");

    private ContentResolver resolver() {
        return app.getContentResolver();
    }

    /**
     * Arguments must come in key, value pairs with the keys at even indexes. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key. Every value is stored as a string:
     * row("_id", 7) gives _id = "7", and a null value becomes "null".
     */
    private static ContentValues row(Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return cv;
    }

    private List<String> column(Uri uri, String column, String selection) {
        List<String> values = new ArrayList<String>();
        // try-with-resources closes the cursor even if reading throws. getString returns null for
        // SQL NULL, so missing values show up as null entries in the list.
        try (Cursor c = resolver().query(uri, new String[] { column }, selection, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletes() {
        // Insert answers with the table URI plus the row's _id, here 7.
        Uri added = resolver().insert(Issue.CONTENT_URI, row("_id", 7, "description", "Loose scaffold", "created_time", 2));
        assertEquals(Uri.withAppendedPath(Issue.CONTENT_URI, "7"), added);
        resolver().insert(Issue.CONTENT_URI, row("_id", 8, "description", "Oil spill", "created_time", 1));
        // Oil spill is inserted second, but its created_time of 1 sorts it first.
        assertEquals(Arrays.asList("Oil spill", "Loose scaffold"), column(Issue.CONTENT_URI, "description", null));

        assertEquals(1, resolver().update(Issue.CONTENT_URI, row("status", "Acknowledged"), "_id=?", new String[] { "7" }));
        // Columns left out on insert stay NULL, and the update touched only row 7.
        assertEquals(Arrays.asList(null, "Acknowledged"), column(Issue.CONTENT_URI, "status", null));

        // bulkInsert returns the number of rows written. The rows are given out of id order to
        // show the query's sort.
        assertEquals(2, resolver().bulkInsert(Workplace.CONTENT_URI,
                new ContentValues[] { row("_id", 12, "number", "1002"), row("_id", 11, "number", "1001") }));
        assertEquals(Arrays.asList("1001", "1002"), column(Workplace.CONTENT_URI, "number", null));

        assertEquals(1, resolver().delete(Issue.CONTENT_URI, "_id=?", new String[] { "8" }));
        assertEquals(Arrays.asList("7"), column(Issue.CONTENT_URI, "_id", null));
    }

    @Test
    public void bulkInsertUpdatesExistingIdsAndInsertsNewOnes() {
        // bulkInsert works as an upsert by _id. Row 11 already exists and is updated, and row 12
        // is new; the count of 2 covers both.
        resolver().insert(Workplace.CONTENT_URI, row("_id", 11, "number", "1001", "status", "Active"));
        assertEquals(2, resolver().bulkInsert(Workplace.CONTENT_URI,
                new ContentValues[] { row("_id", 11, "number", "1001A"), row("_id", 12, "number", "1002") }));
        assertEquals(Arrays.asList("1001A", "1002"), column(Workplace.CONTENT_URI, "number", null));
        // The update writes only the supplied columns, so row 11 keeps "Active". The new row 12
        // has a NULL status.
        assertEquals(Arrays.asList("Active", null), column(Workplace.CONTENT_URI, "status", null));

        // a phone whose language writes numbers in other digits
        Locale phone = Locale.getDefault();
        // With the default locale switched, the same upsert must still match id 12 and add 13. The
        // final list shows 1002B replacing 1002 rather than a duplicate row. The finally block
        // restores the locale for later tests.
        Locale.setDefault(new Locale("fa"));
        try {
            assertEquals(2, resolver().bulkInsert(Workplace.CONTENT_URI,
                    new ContentValues[] { row("_id", 12, "number", "1002B"), row("_id", 13, "number", "1003") }));
        } finally {
            Locale.setDefault(phone);
        }
        assertEquals(Arrays.asList("1001A", "1002B", "1003"), column(Workplace.CONTENT_URI, "number", null));
    }

    @Test
    public void idUrisNarrowToTheirRow() {
        // Each pair is a table path and a column that starts NULL and serves as the update marker.
        String[][] tables = { { "issue", "status" }, { "subscriberIssue", "status" }, { "workplace", "status" }, { "workplaceLocation", "address" } };
        for (String[] table : tables) {
            Uri uri = Uri.withAppendedPath(BASE, table[0]);
            Uri second = Uri.withAppendedPath(uri, "2");
            // Both rows carry only _id, so the marker column is NULL in each.
            resolver().insert(uri, row("_id", 1));
            resolver().insert(uri, row("_id", 2));
            assertEquals(table[0], Arrays.asList("2"), column(second, "_id", null));
            assertEquals(table[0], 1, resolver().update(second, row(table[1], "Acknowledged"), null, null));
            // Only row 1 still has a NULL marker, which proves the update through the id URI
            // touched row 2 alone.
            assertEquals(table[0], Arrays.asList("1"), column(uri, "_id", table[1] + " IS NULL"));
            assertEquals(table[0], 1, resolver().delete(second, null, null));
            // The loop leaves row 1 in every table, and the issue row is reused below.
            assertEquals(table[0], Arrays.asList("1"), column(uri, "_id", null));
        }
        // On an id URI the selection narrows the row further. Row 1's status is still NULL, so
        // "status=Submitted" matches nothing and returns 0, while "status IS NULL" updates it and
        // returns 1.
        Uri first = Uri.withAppendedPath(Issue.CONTENT_URI, "1");
        assertEquals(0, resolver().update(first, row("status", "Closed"), "status=?", new String[] { "Submitted" }));
        assertEquals(1, resolver().update(first, row("status", "Closed"), "status IS NULL", null));
    }

    @Test
    public void deletingAWorkplaceCascadesToItsLocationsAndIssues() {
        resolver().insert(Workplace.CONTENT_URI, row("_id", 11, "number", "1001"));
        resolver().insert(Workplace.CONTENT_URI, row("_id", 12, "number", "1002"));
        resolver().insert(WorkplaceLocation.CONTENT_URI, row("_id", 101, "workplace_id", 11));
        resolver().insert(WorkplaceLocation.CONTENT_URI, row("_id", 102, "workplace_id", 12));
        // Subscriber issues are inserted through the subscriber URI, each tied to one location and
        // one workplace.
        resolver().insert(Issue.CONTENT_SUBSCRIBER_URI, row("_id", 1, "location_id", 101, "workplace_id", 11));
        resolver().insert(Issue.CONTENT_SUBSCRIBER_URI, row("_id", 2, "location_id", 102, "workplace_id", 12));
        // Issue 9 references only location 101, with no workplace_id.
        resolver().insert(Issue.CONTENT_URI, row("_id", 9, "location_id", 101));

        // The count of 1 covers only the workplace row, even though dependent rows are removed
        // too.
        assertEquals(1, resolver().delete(Workplace.CONTENT_URI, "_id=?", new String[] { "11" }));
        assertEquals(Arrays.asList("102"), column(WorkplaceLocation.CONTENT_URI, "_id", null));
        assertEquals(Arrays.asList("2"), column(Issue.CONTENT_SUBSCRIBER_URI, "_id", null));
        // Issue 9 is gone as well, so the cascade reaches issues through their location and not
        // only through workplace_id.
        assertEquals(Arrays.asList(), column(Issue.CONTENT_URI, "_id", null));
    }

    @Test
    public void unknownUrisAreRefused() {
        // "category" is not a table path, so every operation on it throws.
        Uri unknown = Uri.withAppendedPath(BASE, "category");
        ContentResolver r = resolver();
        assertThrows(IllegalArgumentException.class, () -> r.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> r.insert(unknown, row("_id", 1)));
        assertThrows(IllegalArgumentException.class, () -> r.update(unknown, row("_id", 1), null, null));
        assertThrows(IllegalArgumentException.class, () -> r.delete(unknown, null, null));
        assertThrows(IllegalArgumentException.class, () -> r.bulkInsert(unknown, new ContentValues[] { row("_id", 1) }));
        // bulkInsert refuses even a row URI of a known table, although the other operations accept
        // such URIs.
        assertThrows(IllegalArgumentException.class,
                () -> r.bulkInsert(Uri.withAppendedPath(Issue.CONTENT_URI, "1"), new ContentValues[] { row("_id", 1) }));
    }
}
