/*
 * A shared base for the app's Robolectric tests. It gives each test a fresh application,
 * preferences, granted permissions, enabled location providers and a fake media store before any
 * screen starts. launch and follow track the activity in front so that lifecycle steps happen in
 * the phone's order. finishTasks and waitFor let background work and main-thread callbacks finish
 * before assertions. The camera, gallery, location and service-binding helpers act for the parts
 * of the phone the app talks to, and post sends requests to the same web service as another client
 * would.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.syrelio.snap.helper.SuperCache;
import com.syrelio.snap.service.SnapService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import snapserver.SnapServer;

/**
 * Runs the app in Robolectric against the replacement web service, which starts once on a free
 * port of this machine; the app reaches it through the snap.base_address setting. Each test
 * starts from the service's seed data, with the manifest's permissions granted as an install
 * would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class SnapTestCase {

    /**
     * Static so it lives across tests in one JVM; it is null only until the first test's setup
     * starts it.
     */
    protected static SnapServer server;

    protected SnapApplication app;
    protected SharedPreferences prefs;

    @Before
    public void startPhone() throws Exception {
        if (server == null) {
            // Port 0 asks the system for any free port; the actual address comes back from
            // getBaseAddress.
            server = SnapServer.start(0);
            // The property is set only once, together with the server, so every later test's app
            // reads the same address.
            System.setProperty("snap.base_address", server.getBaseAddress());
        }
        // Runs before every test, including the first, so no test sees data another test changed.
        server.reset();
        // the phone's clock shows the real time, not Robolectric's 1970
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

        app = (SnapApplication) RuntimeEnvironment.getApplication();
        // the cache is a process-wide singleton: each test starts it afresh, as a new process would
        Field cache = SuperCache.class.getDeclaredField("superCache");
        // The field is private static, so reflection is needed; the null receiver in set()
        // addresses the static field.
        cache.setAccessible(true);
        cache.set(null, null);
        // onCreate runs only after the cache is cleared, so the application starts with nothing
        // left from an earlier test.
        app.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every permission the manifest requests is granted up front, so no test reaches a runtime
        // permission prompt.
        shadowOf(app).grantPermissions(requested);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Registering under MediaStore.AUTHORITY routes the app's media-store calls and queries to
        // PhoneMediaStore, not to Robolectric's default.
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The activity in front, as the phone shows it. */
    protected ActivityController<? extends Activity> front;

    /** Creates, starts and resumes an activity, as the phone does for a started intent. */
    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible in one
        // step.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Each launch replaces front, so follow pauses and stops the screen launched most
        // recently.
        front = controller;
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(app, activityClass));
    }

    /**
     * Opens the activity the app started last, checking that it is the expected one; the one in
     * front is paused before and stopped after, as on the phone.
     */
    protected <T extends Activity> T follow(Class<T> expected) {
        Intent intent = nextStarted();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = front;
        // An activity that has already called finish is not paused here, but it is still stopped
        // once the next one is resumed.
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause();
        }
        // The started intent itself is passed on, so the new activity sees the extras the app put
        // on it.
        T next = launch(expected, intent);
        if (previous != null) {
            previous.stop();
        }
        return next;
    }

    /** The next activity intent the app started, skipping none; null when there is none. */
    protected Intent nextStarted() {
        // Each call removes the intent it returns from Robolectric's queue, so calling this twice
        // gives two different intents.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Lets the main thread run until the condition holds, as background tasks finish. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, because the background tasks run on real threads.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper is idled before each check, so callbacks posted by finished tasks
            // have run when the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the test fails, so the runner can still
                // see it.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The phone already knows where it is, a few hundred metres from the seed's workplaces. */
    protected void knownLocationNearWorkplaces() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.2966);
        fix.setLongitude(103.8520);
        // Stamped with the current time, and the clock was set to real time in setup, so the fix
        // reads as recent, not as one from 1970.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The phone's part of binding SnapService, done before a screen binds it. */
    protected void bindSnapService() {
        // create() runs the service's onCreate before onBind, so the binder is handed out by a
        // started service.
        SnapService service = Robolectric.buildService(SnapService.class).create().get();
        // Later bindService calls for this component receive this binder at once; a screen that
        // binds before this is called does not get it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SnapService.class),
                service.onBind(new Intent(app, SnapService.class)));
    }

    /** Logs in on the subscriber login screen. */
    protected SubscriberActivity logIn(String email, String pin) {
        SubscriberActivity login = launch(SubscriberActivity.class);
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, pin);
        click(login, R.id.subscriber_send_button);
        // Waits for the login task and its result, so on return the login screen has either
        // finished or shown its failure toast.
        finishTasks();
        return login;
    }

    /** A multipart request to the web service from outside this phone, e.g. another reporter's. */
    protected JSONObject post(String endpoint, File photo, String... fields) throws Exception {
        MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM);
        // fields alternate between names and values: post("/x", null, "a", "1", "b", "2") adds
        // parts a=1 and b=2. An odd count runs past the end of the array.
        for (int i = 0; i < fields.length; i += 2) {
            body.addFormDataPart(fields[i], fields[i + 1]);
        }
        if (photo != null) {
            body.addFormDataPart("photo", photo.getName(), RequestBody.create(MediaType.parse("image/jpeg"), photo));
        }
        // A new OkHttpClient is used, not the app's, so the request shares nothing with the
        // phone's session.
        Request request = new Request.Builder().url(server.getBaseAddress() + endpoint).post(body.build()).build();
        // The whole response body is parsed as one JSON object; a body that is not one throws.
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** Lets the AsyncTasks started so far finish (they run one after another), then their results. */
    protected void finishTasks() {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs jobs one at a time in submission order, so this countdown runs only
        // after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            // The result of await is not checked, so after 15 seconds the method goes on whether
            // or not the tasks are done.
            done.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // onPostExecute is posted to the main looper, so idling it delivers the task results;
        // tasks those results start are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a real JPEG photo of the given size. */
    protected static File writeJpeg(File file, int width, int height) throws IOException {
        // mkdirs creates any missing folders above the file, as a camera's output path may not
        // exist yet.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The camera's part: answers the activity's capture request by writing a photo where it asked. */
    protected void takePhoto(Activity activity) throws IOException {
        // Takes the latest request still unanswered from the activity's queue, so each call
        // answers one capture.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // pathOf accepts both a file URI and a content URI issued by add, so either kind of
        // EXTRA_OUTPUT is written to a real file.
        writeJpeg(new File(PhoneMediaStore.pathOf(output)), 640, 480);
        // No result data is returned, because with EXTRA_OUTPUT the photo itself is the result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // the clock moves on before the next capture, which is named by the second it is taken in
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    /** The gallery's part: answers the activity's pick request with a photo the gallery holds. */
    protected void choosePhoto(Activity activity, File photo) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // The photo is registered first, so the app's later query on the picked URI finds its
        // path.
        Uri picked = PhoneMediaStore.add(photo.getAbsolutePath());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * The phone's media store: it scans files into content URIs (as the framework asks for a
     * camera's file output) and answers a picked image's file path.
     */
    public static class PhoneMediaStore extends ContentProvider {
        /**
         * Static and never cleared, so ids keep growing across tests; synchronized methods guard
         * it because the app may reach the provider from background threads.
         */
        private static final List<String> paths = new ArrayList<String>();

        static synchronized Uri add(String path) {
            paths.add(path);
            // The id is the list index: the first path added gets id 0, the second id 1, and
            // pathOf reverses this.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size() - 1);
        }

        static synchronized String pathOf(Uri uri) {
            // A file URI returns its own path; any other URI is taken to carry an index from add,
            // and an unknown index throws.
            return "file".equals(uri.getScheme()) ? uri.getPath() : paths.get((int) ContentUris.parseId(uri));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The method name is ignored: arg is always recorded as a new path, and its content
            // URI is returned under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sort order are ignored; every query returns one row whose
            // DATA column is the URI's file path.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { pathOf(uri) });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
