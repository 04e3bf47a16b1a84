/*
 * Drives the settings screen end to end. It checks the user-guide link and the feedback e-mail
 * chooser. It checks that reporting details are saved only once the e-mail is valid, and that
 * stored issues and the unsent draft are cleared only after the dialog is confirmed. Each test
 * writes its own starting preferences and provider rows, acts through view clicks, and reads the
 * outcome from SharedPreferences, the issue provider and the intents the app started.
 */
package com.syrelio.snap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.syrelio.snap.datatype.Issue;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings — reporting details, feedback e-mail, user-guide link, clearing issues. */
public class SettingsTest extends SnapTestCase {

    @Test
    public void settingsChangeDetailsSendFeedbackAndLinkTheGuide() {
        // commit() writes synchronously, so the details are in place before the home and settings
        // screens read them.
        prefs.edit().putString("name", "Sam").putString("email", "sam@example.com").putString("phone", "91111111").commit();
        launch(HomeActivity.class).findViewById(R.id.tab_settings).performClick();
        SettingsActivity settings = follow(SettingsActivity.class);

        TextView info = (TextView) settings.findViewById(R.id.tv_subscribe_info);
        // The info text must be a Spanned for getSpans to work; links[0] is its first link, and an
        // empty span array would fail here with an index error.
        URLSpan[] links = ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class);
        assertTrue(links[0].getURL().endsWith("Snap_app_User_guide_for_Workplace_Occupiers.pdf"));
        // Without LinkMovementMethod the span would render but not respond to taps.
        assertTrue(info.getMovementMethod() instanceof LinkMovementMethod);

        settings.findViewById(R.id.iv_send_feedback).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT, so the recipient is
        // checked on the inner intent, not the chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] { "feedback@snap-portal.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        settings.findViewById(R.id.iv_change_user_details).performClick();
        ChangeUserDetailsActivity details = follow(ChangeUserDetailsActivity.class);
        EditText email = (EditText) details.findViewById(R.id.tv_login_email);
        assertEquals("sam@example.com", email.getText().toString());
        ((EditText) details.findViewById(R.id.tv_login_name)).setText("Sam Lee");
        // "sam.lee@" has no domain, so save is refused: a toast appears, the screen stays open,
        // and no field is stored, not even the changed name.
        email.setText("sam.lee@");
        details.findViewById(R.id.bt_save).performClick();
        assertEquals(details.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());
        assertEquals("Sam", prefs.getString("name", null));

        // With a valid e-mail, one save stores all three fields and closes the screen.
        email.setText("sam.lee@example.com");
        ((EditText) details.findViewById(R.id.tv_login_phone)).setText("92222222");
        details.findViewById(R.id.bt_save).performClick();
        assertTrue(details.isFinishing());
        assertEquals("Sam Lee", prefs.getString("name", null));
        assertEquals("sam.lee@example.com", prefs.getString("email", null));
        assertEquals("92222222", prefs.getString("phone", null));
    }

    @Test
    public void clearIssuesAsksBeforeDeletingIssuesAndDraft() {
        // Two issue rows with ids 1 and 2 go in through the same content URI that issueCount later
        // queries.
        for (int id = 1; id <= 2; id++) {
            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put("description", "Issue " + id);
            app.getContentResolver().insert(Issue.CONTENT_URI, cv);
        }
        // The draft is the description and created keys; name is a reporting detail that clearing
        // must leave in place.
        prefs.edit().putString("description", "Draft").putLong("created", 1000L).putString("name", "Sam").commit();
        SettingsActivity settings = launch(SettingsActivity.class);

        settings.findViewById(R.id.iv_clear_issues).performClick();
        // Cancelling deletes nothing, so both rows and the draft remain.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, issueCount());
        assertEquals("Draft", prefs.getString("description", null));

        settings.findViewById(R.id.iv_clear_issues).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, issueCount());
        assertFalse(prefs.contains("description"));
        assertFalse(prefs.contains("created"));
        assertEquals("Sam", prefs.getString("name", null));
        // After a confirmed clear, the settings screen starts the home screen; follow fails if it
        // started anything else.
        follow(HomeActivity.class);
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The button's handler may post work to the main looper, so idling runs it before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int issueCount() {
        // try-with-resources closes the cursor even when the count fails; the count is taken over
        // all rows because no selection is given.
        try (Cursor c = app.getContentResolver().query(Issue.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
