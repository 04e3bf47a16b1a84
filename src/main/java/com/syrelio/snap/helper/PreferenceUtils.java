/*
 * Names the keys kept in the default SharedPreferences and adds login checks and bulk deletes on
 * top of the static getString and getLong inherited from BasePreferenceUtils. The keys fall into
 * first-launch flags, the logged-in subscriber, an issue report filled in step by step, and a
 * parallel set with a "_trial" suffix. Each delete method gathers its removals in one editor and
 * commits once, leaving all other keys in place.
 */
package com.syrelio.snap.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils extends BasePreferenceUtils {

	/**
	 * One first-launch flag key per screen.
	 */
	public static final String CATEGORY_FIRST_LAUNCH = "category_first_launch";
	public static final String DESCRIPTION_FIRST_LAUNCH = "description_first_launch";
	public static final String LOCATION_FIRST_LAUNCH = "location_first_launch";
	public static final String PHOTO_FIRST_LAUNCH = "photo_first_launch";
	public static final String REVIEW_FIRST_LAUNCH = "review_first_launch";
	public static final String WORKPLACE_FIRST_LAUNCH = "workplace_first_launch";
	public static final String LOGIN_FIRST_LAUNCH = "login_first_launch";
	/**
	 * Subscriber identity; isLoggedIn needs both SUBSCRIBER_ID and SESSION_TOKEN stored.
	 */
	public static final String SESSION_TOKEN = "session_token";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String SUBSCRIBER_NAME = "subscriber_name";
	public static final String SUBSCRIBER_EMAIL = "subscriber_email";
	public static final String SUBSCRIBER_PHONE = "subscriber_phone";
	public static final String SUBSCRIBER_COMPANY = "subscriber_company";
	public static final String SUBSCRIBER_SHOULD_CHANGE_PIN = "subscriber_should_change_pin";
	public static final String CATEGORY_LIST = "category_list";

	/**
	 * Issue draft keys; deleteCurrentIssueData clears these with the photo, description and step
	 * keys, but not NAME, EMAIL or PHONE.
	 */
	public static final String CATEGORY = "category";
	public static final String CATEGORY_ID = "category_id";
	public static final String ADDRESS = "address";
	public static final String LOCATION_ID = "location_id";
	public static final String COMPANY_NAME = "company_name";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";

	public static final String PHOTO = "photo";
	public static final String DESCRIPTION = "description";
	public static final String NAME = "name";
	public static final String EMAIL = "email";
	public static final String PHONE = "phone";

	public static final String REPORT_STEP = "report_step";
	public static final String TOTAL_REPORT_STEPS = "total_report_steps";
	/**
	 * The stored key text is "created", not the constant's name, so changing the string would
	 * orphan values already saved under it.
	 */
	public static final String CREATED_TIME = "created";

	public static final String CATEGORY_COUNT = "category_count";

	// trial data
	public static final String CATEGORY_TRIAL = "category_trial";
	/**
	 * Each trial key is its regular counterpart's string plus "_trial", so the two delete methods
	 * never touch each other's set.
	 */
	public static final String CATEGORY_ID_TRIAL = "category_id_trial";
	public static final String ADDRESS_TRIAL = "address_trial";
	public static final String LOCATION_ID_TRIAL = "location_id_trial";
	public static final String COMPANY_NAME_TRIAL = "company_name_trial";
	public static final String LONGITUDE_TRIAL = "longitude_trial";
	public static final String LATITUDE_TRIAL = "latitude_trial";

	public static final String PHOTO_TRIAL = "photo_trial";
	public static final String DESCRIPTION_TRIAL = "description_trial";
	public static final String NAME_TRIAL = "name_trial";
	public static final String EMAIL_TRIAL = "email_trial";
	public static final String PHONE_TRIAL = "phone_trial";

	public static final String REPORT_STEP_TRIAL = "report_step_trial";
	public static final String TOTAL_REPORT_STEPS_TRIAL = "total_report_steps_trial";
	public static final String CREATED_TIME_TRIAL = "created_trial";

	/**
	 * Returns the empty string, not null, when no token is stored, so this alone cannot test for
	 * login.
	 */
	public static final String getSessionToken(Context context) {
		return PreferenceUtils.getString(context, PreferenceUtils.SESSION_TOKEN, "");
	}

	/**
	 * Defaults to 0 when absent, while isLoggedIn uses -1 as its absence marker, so 0 here does
	 * not by itself mean logged out.
	 */
	public static final long getSubscriberId(Context context) {
		return PreferenceUtils.getLong(context, PreferenceUtils.SUBSCRIBER_ID, 0);
	}

	/**
	 * True only when an id other than -1 and a non-null token are both stored; id 42 with token
	 * "abc" passes, id 42 with no token fails.
	 */
	public static final boolean isLoggedIn(Context context) {
		return (PreferenceUtils.getLong(context, PreferenceUtils.SUBSCRIBER_ID, -1) != -1)
				&& (PreferenceUtils.getString(context, PreferenceUtils.SESSION_TOKEN, null) != null);
	}

	/**
	 * Clears the in-progress issue: category, photo, description, step counters, creation time and
	 * workplace location, keeping login, first-launch and personal-info keys.
	 */
	public static void deleteCurrentIssueData(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(CATEGORY);
		editor.remove(CATEGORY_ID);

		editor.remove(PHOTO);
		editor.remove(DESCRIPTION);

		editor.remove(REPORT_STEP);
		editor.remove(CREATED_TIME);
		editor.remove(TOTAL_REPORT_STEPS);

		editor.remove(ADDRESS);
		editor.remove(LOCATION_ID);
		editor.remove(COMPANY_NAME);
		editor.remove(LATITUDE);
		editor.remove(LONGITUDE);

		// commit writes synchronously; its boolean result is ignored, and the removals take effect
		// together only here.
		editor.commit();
	}

	/**
	 * Clears every trial key, including the trial name, email and phone that
	 * deleteCurrentIssueData keeps.
	 */
	public static void deleteTrialData(Context context) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// personal Info
		editor.remove(NAME_TRIAL);
		editor.remove(EMAIL_TRIAL);
		editor.remove(PHONE_TRIAL);

		editor.remove(PHOTO_TRIAL);
		editor.remove(CATEGORY_TRIAL);
		editor.remove(CATEGORY_ID_TRIAL);

		editor.remove(ADDRESS_TRIAL);
		editor.remove(LOCATION_ID_TRIAL);
		editor.remove(COMPANY_NAME_TRIAL);
		editor.remove(LATITUDE_TRIAL);
		editor.remove(LONGITUDE_TRIAL);

		editor.remove(DESCRIPTION_TRIAL);

		editor.remove(REPORT_STEP_TRIAL);
		editor.remove(TOTAL_REPORT_STEPS_TRIAL);
		editor.remove(CREATED_TIME_TRIAL);

		editor.commit();

	}

}
