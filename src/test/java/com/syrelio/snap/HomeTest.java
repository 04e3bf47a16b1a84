/*
 * Checks that the manifest's launch intent opens HomeActivity and what that screen shows against
 * the test server.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher opens the home screen and checks for a newer app version. */
public class HomeTest extends SnapTestCase {

    @Test
    public void launcherOpensHomeWithItsButtons() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // With a subscriber id and session token stored before launch, the screen must show the
        // my-workplaces button beside report and my issues, with the Home tab selected.
        prefs.edit().putLong("subscriber_id", 1).putString("session_token", "token").commit();

        HomeActivity home = launch(HomeActivity.class, launch);

        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_report).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_myissues).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_my_workplaces).getVisibility());
        assertTrue(home.findViewById(R.id.tab_home).isSelected());
    }

    @Test
    public void newerServerVersionOffersAnUpdate() {
        // With the service reporting version 2, Home must end up showing an alert dialog that has
        // a positive button. The dialog appears after launch returns, hence waitFor.
        server.setCurrentVersion(2);

        launch(HomeActivity.class);

        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }
}
