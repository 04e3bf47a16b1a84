/*
 * A test entry point that runs in a straight line: launch, drain the AsyncTask queue, run the
 * CacheCleaningService intents, print the visible views, draw the screen, and stop the test
 * server. It asserts nothing, so it passes unless a step throws.
 */
package com.syrelio.snap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in its host, Robolectric, as a phone would. It does the phone's part
 * only (grants the manifest's permissions, launches the launcher activity, runs the services it
 * starts) against the replacement web service, then prints what the screen shows and saves it as
 * target/screen-home.png. Run it with
 * mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends SnapTestCase {

    @Test
    public void run() throws Exception {
        System.out.println("Web service: " + server.getBaseAddress());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent, so the run follows whatever the
        // manifest marks as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume until it is visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // the tasks the screen started run one after another; wait for them, then for their results
        CountDownLatch tasksDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this runnable runs only after
        // every task queued before it. After 30 seconds, await gives up and the run goes on
        // regardless.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(30, TimeUnit.SECONDS);
        waitFor("the screen to settle", () -> true);

        Intent service;
        // getNextStartedService pops the started-service intents in order; only
        // CacheCleaningService is actually run, and the others are just listed.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("Started service: " + service.getComponent().getShortClassName());
            if (service.getComponent().getClassName().endsWith("CacheCleaningService")) {
                Robolectric.buildIntentService(com.syrelio.snap.service.CacheCleaningService.class, service)
                        .create().startCommand(0, 1);
            }
        }
        waitFor("the screen to settle", () -> true);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + launcher.getSimpleName());
        print(screen, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }

        // NATIVE graphics mode makes this draw produce real pixels; PNG is lossless, so the
        // quality of 100 has no effect.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/screen-home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }

    private void print(View view, String indent) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // NO_ID is -1, so only views with an assigned id are looked up.
        String id = view.getId() > 0 ? nameOf(view.getId()) : null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[text] " + ((TextView) view).getText());
        } else if (view instanceof ImageView && id != null) {
            System.out.println(indent + "[image] " + id + (view.isSelected() ? " (selected)" : ""));
        }
        // Children keep the parent's indent, so the output is a flat list in tree order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private String nameOf(int id) {
        try {
            // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids
            // that are not defined in resources; null is returned instead, and such an image view
            // is not printed.
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
