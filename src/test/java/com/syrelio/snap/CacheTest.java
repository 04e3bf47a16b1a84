/*
 * Tests SuperCache's index and CacheCleaningService. entry() adds an index record keyed by the
 * photo URL and, optionally, the cached file, which is named by the URL's last path part without
 * .jpg. The tests then check how age and missing files change the index, the files and the copy
 * saved in preferences.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.syrelio.snap.datatype.CacheItem;
import com.syrelio.snap.helper.SuperCache;
import com.syrelio.snap.service.CacheCleaningService;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Home starts CacheCleaningService, which drops expired SuperCache entries. */
public class CacheTest extends SnapTestCase {

    private static final String URL = "http://photos.example/Photos/";
    /**
     * Ages are built from MAX_DURATION itself, so the boundary checks hold whatever that value is.
     */
    private static final long DAY = SuperCache.MAX_DURATION;
    private SuperCache cache;

    @Before
    public void startCache() {
        cache = SuperCache.getInstance();
    }

    private File entry(String name, long accessTime, boolean withFile) throws Exception {
        cache.saveToCache(new CacheItem(URL + name + ".jpg", accessTime));
        File file = new File(SuperCache.BASE_CACHE_DIR, name);
        if (withFile) {
            writeJpeg(file, 8, 8);
        }
        return file;
    }

    @Test
    public void homeStartsCleaningThatDeletesExpiredEntries() throws Exception {
        long now = System.currentTimeMillis();
        File fresh = entry("1_1", now, true);
        File expired = entry("2_1", now - 2 * DAY, true);
        // An index record with no file behind it, to check that cleaning drops it too.
        entry("3_1", now, false);

        launch(HomeActivity.class);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CacheCleaningService.class.getName(), started.getComponent().getClassName());
        // Home only requests the service; the test runs the intent itself.
        Robolectric.buildIntentService(CacheCleaningService.class, started).create().startCommand(0, 1);
        waitFor("the saved index", () -> app.getSharedPreferences("myprefs", Context.MODE_PRIVATE).contains("cache_json"));

        assertTrue(fresh.exists());
        assertFalse(expired.exists());
        JSONObject saved = new JSONObject(app.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("cache_json", null));
        // Only the fresh entry survives: the expired one loses both its file and its record, and
        // the fileless one loses its record.
        assertEquals(1, saved.length());
        assertTrue(saved.has(URL + "1_1.jpg"));
        assertEquals(saved.toString(), cache.cacheJSON.toString());
    }

    @Test
    public void entriesExpireAfterADayUntouched() throws Exception {
        // Passing a fixed now to checkExpire keeps the test independent of the clock.
        long now = 100 * DAY;
        entry("1_1", now - DAY, true);
        entry("2_1", now - DAY - 1, true);
        // A record with no access time, backed by an existing file, counts as expired.
        cache.cacheJSON.put(URL + "3_1.jpg", new JSONObject());
        new File(SuperCache.BASE_CACHE_DIR, "3_1").createNewFile();
        entry("4_1", now, false);

        assertEquals(SuperCache.NOT_EXPIRE, cache.checkExpire(URL + "1_1.jpg", now));
        // An entry exactly MAX_DURATION old still counts as fresh; one millisecond more expires
        // it.
        assertEquals(SuperCache.EXPIRE, cache.checkExpire(URL + "2_1.jpg", now));
        assertEquals(SuperCache.EXPIRE, cache.checkExpire(URL + "3_1.jpg", now));
        assertEquals(SuperCache.DELETED, cache.checkExpire(URL + "4_1.jpg", now));
        assertEquals(SuperCache.NOT_CACHED, cache.checkExpire(URL + "5_1.jpg", now));
    }

    @Test
    public void vanishedFileDropsItsEntry() throws Exception {
        File file = entry("1_1", System.currentTimeMillis(), true);
        assertTrue(cache.hasCacheItem(URL + "1_1.jpg"));
        file.delete();
        // hasCacheItem checks the file as well as the index, and drops the record once the file is
        // gone.
        assertFalse(cache.hasCacheItem(URL + "1_1.jpg"));
        assertFalse(cache.cacheJSON.has(URL + "1_1.jpg"));
    }
}
