/*
 * Drives the photo viewer that the report's photo step and review screen open, and checks the
 * stored photo list after each menu action. draft writes small JPEGs into the app's files
 * directory and stores their paths, serialized, under the "photo" preference. stored reads that
 * preference back, and every assertion compares against that list rather than against the screen.
 * menu finds menu entries by their visible title, and pages counts the ViewPager adapter's pages.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.syrelio.snap.helper.ObjectSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The report's photos paged, replaced and deleted in PhotoActivity; no menu from the review. */
public class PhotosTest extends SnapTestCase {

    /**
     * Paths keep the order of names, so index 0 is the first page. Each file is a real 64 by 48
     * JPEG, so the viewer has an image to decode.
     */
    private void draft(String... names) throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        for (String name : names) {
            paths.add(writeJpeg(new File(app.getFilesDir(), name), 64, 48).getPath());
        }
        // commit() writes synchronously, so the list is stored before the test launches any
        // screen.
        prefs.edit().putString("photo", ObjectSerializer.serialize(paths)).commit();
    }

    @SuppressWarnings("unchecked")
    private List<String> stored() throws Exception {
        // The unchecked cast holds only while draft and the app both store a serialized list of
        // path strings.
        return (List<String>) ObjectSerializer.deserialize(prefs.getString("photo", null));
    }

    private static List<View> menu(Activity activity, String title) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the title, ignoring case. An
        // empty result means no such entry is shown, and tests call get(0) only where they expect
        // one.
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static int pages(Activity activity) {
        // Reads the adapter's count rather than the visible page, so the result reflects the whole
        // list the viewer built.
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount();
    }

    @Test
    public void photoViewerReplacesAndDeletesPhotos() throws Exception {
        // Two photos give two pages, so page 1 exists for the replacement further down.
        draft("a.jpg", "b.jpg");
        launch(ReportPhotoActivity.class).findViewById(R.id.iv_photo).performClick();
        PhotoActivity photos = follow(PhotoActivity.class);
        assertEquals(2, pages(photos));

        // Taking a photo while page 0 is shown replaces entry 0 with a new file under the app's
        // "Snap" folder. The two assertions check that prefix and that the file was actually
        // written.
        menu(photos, "Take photo").get(0).performClick();
        takePhoto(photos);
        List<String> list = stored();
        assertTrue(list.get(0).startsWith(new File(app.getFilesDir(), "Snap").getPath()));
        assertTrue(new File(list.get(0)).exists());

        // Each action hands over to a newly started PhotoActivity, so the test follows that one
        // before it acts again.
        photos = follow(PhotoActivity.class);
        ((ViewPager) photos.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The chosen file sits outside the draft's folder. The next assertion expects this exact
        // path at index 1, with the earlier capture still at index 0.
        File chosen = writeJpeg(new File(app.getExternalFilesDir(null), "c.jpg"), 64, 48);
        menu(photos, "Choose photo").get(0).performClick();
        choosePhoto(photos, chosen);
        assertEquals(Arrays.asList(list.get(0), chosen.getPath()), stored());

        photos = follow(PhotoActivity.class);
        // This delete removes the second entry, the chosen photo, and leaves only the capture. The
        // viewer finishes and a new one opens with one page.
        menu(photos, "Delete").get(0).performClick();
        assertEquals(Arrays.asList(list.get(0)), stored());
        assertTrue(photos.isFinishing());
        photos = follow(PhotoActivity.class);
        assertEquals(1, pages(photos));

        // Drains every queued start so that the final assertNull sees only what the last delete
        // starts.
        while (nextStarted() != null) {
        }
        // Deleting the only photo empties the list and finishes the viewer without opening
        // another.
        menu(photos, "Delete").get(0).performClick();
        assertEquals(0, stored().size());
        assertTrue(photos.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void aCaptureReplacesTheShownPhotoWhenTheViewerWasRecreatedMeanwhile() throws Exception {
        draft("a.jpg", "b.jpg");
        launch(ReportPhotoActivity.class).findViewById(R.id.iv_photo).performClick();
        PhotoActivity photos = follow(PhotoActivity.class);
        ((ViewPager) photos.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The camera is opened from page 1, and then the viewer is recreated before the result
        // arrives. The capture must still land at index 1, so the shown page has to survive
        // recreation.
        menu(photos, "Take photo").get(0).performClick();

        // the phone reclaims the viewer while the camera is open
        front.recreate();
        takePhoto(front.get());

        List<String> list = stored();
        // Entry 0 keeps its drafted file, which shows the replacement did not fall back to page 0.
        assertTrue(list.get(0).endsWith("a.jpg"));
        assertTrue(list.get(1).startsWith(new File(app.getFilesDir(), "Snap").getPath()));
        assertTrue(new File(list.get(1)).exists());
    }

    @Test
    public void reviewScreenShowsPhotosWithoutMenu() throws Exception {
        draft("a.jpg");
        // Opened from the review summary, the viewer pages the photo but shows neither Delete nor
        // Take photo.
        launch(ReportSubmitActivity.class).findViewById(R.id.iv_photo_summary).performClick();
        PhotoActivity photos = follow(PhotoActivity.class);
        assertEquals(1, pages(photos));
        assertEquals(0, menu(photos, "Delete").size());
        assertEquals(0, menu(photos, "Take photo").size());
    }
}
