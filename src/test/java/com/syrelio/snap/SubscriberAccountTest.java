/*
 * Exercises the subscriber account against the test web service's seed accounts. It covers login
 * with a PIN reset, the local checks on login, profile and PIN-change input, profile and PIN
 * changes made from settings, and sign-out. Each flow is driven through views, background work is
 * finished with finishTasks, and the outcome is read from toasts, from whether the screen is
 * finishing and from the stored preferences and workplace rows. A later successful login serves as
 * proof of what the server stored.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.syrelio.snap.datatype.Workplace;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Subscriber login and PIN reset, profile and PIN changes, sign-out. */
public class SubscriberAccountTest extends SnapTestCase {

    /**
     * Only types and clicks; callers whose input reaches the server must call finishTasks
     * themselves.
     */
    private static void sendPins(SubscriberChangePinActivity change, String current, String next, String confirm) {
        type(change, R.id.et_current_pin, current);
        type(change, R.id.et_new_pin, next);
        type(change, R.id.et_confirm_new_pin, confirm);
        click(change, R.id.btn_send);
    }

    /**
     * Compares against the resource's text, so the test holds whatever the strings file says.
     */
    private void assertToast(int id) {
        assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPinThenLogInFromSettings() {
        HomeActivity home = launch(HomeActivity.class);
        // follow replaces front, so the home and settings controllers are kept here to bring those
        // screens back later.
        ActivityController<? extends Activity> home_screen = front;
        click(home, R.id.tab_settings);
        SettingsActivity settings = follow(SettingsActivity.class);
        ActivityController<? extends Activity> settings_screen = front;
        click(settings, R.id.iv_subscriber_login);
        SubscriberActivity login = follow(SubscriberActivity.class);

        type(login, R.id.et_email, "alice.tan@example.com");
        // The reset uses the e-mail already in the field, and the success toast repeats that
        // address after the message.
        click(login, R.id.forgot_password_link);
        finishTasks();
        assertEquals(app.getString(R.string.subscriber_resetpin_success) + " alice.tan@example.com",
                ShadowToast.getTextOfLatestToast());
        // After the reset Alice's old PIN is refused, and the login screen stays open for another
        // try.
        type(login, R.id.et_password, "1234");
        click(login, R.id.subscriber_send_button);
        finishTasks();
        assertToast(R.string.subscriber_login_fail);
        assertFalse(login.isFinishing());

        type(login, R.id.et_email, "ben.lim@example.com");
        type(login, R.id.et_password, "5678");
        click(login, R.id.subscriber_send_button);
        finishTasks();
        assertTrue(login.isFinishing());
        // Ben's seed account has id 2; getLong's default of 0 stands for no one logged in.
        assertEquals(2, prefs.getLong("subscriber_id", 0));
        assertFalse(prefs.getString("session_token", "").isEmpty());
        assertEquals("Ben Lim", prefs.getString("subscriber_name", null));

        // restart().resume() brings settings back as a user returning to it would, so the screen
        // refreshes and swaps the login entry for the profile entry.
        settings_screen.restart().resume();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_change_subscriber_details).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.iv_subscriber_login).getVisibility());
        home_screen.restart().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_my_workplaces).getVisibility());
    }

    @Test
    public void loginAndResetReportBadInput() {
        SubscriberActivity login = launch(SubscriberActivity.class);
        type(login, R.id.et_email, "alice.tan@");
        type(login, R.id.et_password, "1234");
        // The e-mail is checked locally before any request, so the toast is already showing
        // without finishTasks.
        click(login, R.id.subscriber_send_button);
        assertToast(R.string.invalid_email);
        type(login, R.id.et_email, "alice.tan@example.com");
        // A PIN of only a space counts as no PIN.
        type(login, R.id.et_password, " ");
        click(login, R.id.subscriber_send_button);
        assertToast(R.string.enter_pin);

        type(login, R.id.et_email, "nobody@example.com");
        click(login, R.id.forgot_password_link);
        // The reset fails for an address the server does not know, and no subscriber is stored.
        finishTasks();
        assertToast(R.string.subscriber_resetpin_fail);
        assertEquals(0, prefs.getLong("subscriber_id", 0));
    }

    @Test
    public void editProfileAndChangePinFromSettings() {
        // The login screen is left finished and unused; this test only needs the stored session.
        logIn("alice.tan@example.com", "1234");
        click(launch(HomeActivity.class), R.id.tab_settings);
        SettingsActivity settings = follow(SettingsActivity.class);
        click(settings, R.id.iv_change_subscriber_details);
        SubscriberEditProfileActivity profile = follow(SubscriberEditProfileActivity.class);
        ActivityController<? extends Activity> profile_screen = front;
        assertEquals("Alice Tan", profile.et_name.getText().toString());

        click(profile, R.id.btn_change_pin);
        SubscriberChangePinActivity change = follow(SubscriberChangePinActivity.class);
        // finishTasks is needed because the change goes to the server; the success toast text
        // comes from that exchange rather than a resource.
        sendPins(change, "1234", "4321", "4321");
        finishTasks();
        assertEquals("Your PIN has been changed.", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());

        // Brings the profile screen back in front after the PIN screen closes, as the phone would.
        profile_screen.restart().resume();
        profile.et_name.setText("Alice Ng");
        profile.et_email.setText("alice.ng@example.com");
        profile.et_phone.setText("81112222");
        ((CheckBox) profile.findViewById(R.id.apply_to_reporting_details)).setChecked(true);
        click(profile, R.id.done_button_view);
        finishTasks();
        assertTrue(profile.isFinishing());
        assertEquals("Alice Ng", prefs.getString("subscriber_name", null));
        assertEquals("alice.ng@example.com", prefs.getString("subscriber_email", null));
        assertEquals("Alice Ng", prefs.getString("name", null));
        assertEquals("alice.ng@example.com", prefs.getString("email", null));
        assertEquals("81112222", prefs.getString("phone", null));

        // Logging in with the new e-mail and the new PIN shows that the server stored both
        // changes.
        assertTrue(logIn("alice.ng@example.com", "4321").isFinishing());
        assertEquals("81112222", prefs.getString("subscriber_phone", null));
    }

    @Test
    public void profileFormReportsTheFirstBadField() {
        SubscriberEditProfileActivity profile = launch(SubscriberEditProfileActivity.class);
        // Each case has exactly one invalid field, in the order name, e-mail, phone; a phone with
        // a dash is refused.
        String[][] cases = {
                { "", "alice.tan@example.com", "91234567", app.getString(R.string.invalid_name) },
                { "Alice Tan", "alice.tan", "91234567", app.getString(R.string.invalid_email) },
                { "Alice Tan", "alice.tan@example.com", "9123-4567", app.getString(R.string.invalid_phone) } };
        for (String[] c : cases) {
            profile.et_name.setText(c[0]);
            profile.et_email.setText(c[1]);
            profile.et_phone.setText(c[2]);
            click(profile, R.id.done_button_view);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // All three cases are refused locally, so the screen is still open after the loop.
        assertFalse(profile.isFinishing());
    }

    @Test
    public void pinChangeRulesThenTheServersError() {
        logIn("alice.tan@example.com", "1234");
        SubscriberChangePinActivity change = launch(SubscriberChangePinActivity.class);
        // These cases never reach the server: a wrong current PIN, a new PIN equal to the current
        // one, a PIN in the wrong format, and a missing or mismatched confirmation are each
        // reported at once.
        Object[][] cases = {
                { "", "4321", "4321", R.string.change_pin_current_pin_invalid },
                { "0000", "4321", "4321", R.string.change_pin_current_pin_invalid },
                { "1234", "", "", R.string.change_pin_new_pin_invalid },
                { "1234", "1234", "1234", R.string.change_pin_new_pin_invalid },
                { "1234", "0000", "0000", R.string.change_pin_new_pin_wrong_format },
                { "1234", "4321", "", R.string.change_pin_confirm_pin_invalid },
                { "1234", "4321", "4322", R.string.change_pin_confirm_pin_invalid } };
        for (Object[] c : cases) {
            sendPins(change, (String) c[0], (String) c[1], (String) c[2]);
            assertToast((Integer) c[3]);
        }

        // The new-PIN field still holds 4321 from the last case, so only the current and confirm
        // fields are retyped; 9999 passes the local checks and is refused by the server.
        type(change, R.id.et_current_pin, "9999");
        type(change, R.id.et_confirm_new_pin, "4321");
        click(change, R.id.btn_send);
        finishTasks();
        assertEquals("Current PIN is incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        // Logging in with the old PIN still succeeds, so the refused change left the account as it
        // was.
        assertTrue(logIn("alice.tan@example.com", "1234").isFinishing());
    }

    @Test
    public void signOutClearsTheSessionAndWorkplaces() {
        logIn("alice.tan@example.com", "1234");
        click(launch(HomeActivity.class), R.id.iv_my_workplaces);
        SubscriberNotificationsListActivity list = follow(SubscriberNotificationsListActivity.class);
        // The list loads the subscriber's workplaces in the background; once that finishes, the
        // company name is stored.
        finishTasks();
        assertEquals("Harbourline Construction Pte Ltd", prefs.getString("subscriber_company", null));

        click(list, R.id.iv_signout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm handler may post work, so the main looper is idled before the preferences
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        for (String key : new String[] { "session_token", "subscriber_company", "subscriber_name",
                "subscriber_email", "subscriber_phone" }) {
            assertNull(key, prefs.getString(key, null));
        }
        assertEquals(0, prefs.getLong("subscriber_id", 0));
        Cursor workplaces = app.getContentResolver().query(Workplace.CONTENT_URI, null, null, null, null);
        // Sign-out removes the stored workplace rows along with the session.
        assertEquals(0, workplaces.getCount());
        workplaces.close();
        // After sign-out the list starts settings, where the login entry is visible again.
        SettingsActivity settings = follow(SettingsActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_subscriber_login).getVisibility());
    }
}
