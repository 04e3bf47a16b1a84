/*
 * Holds only static string constants: one key value and a set of readable page names for screens
 * such as home, tour, the report steps, the subscriber pages and settings. Nothing in this class
 * reads or changes them. They are compile-time constants, so their values are copied into the
 * classes that use them, and editing a value means recompiling those classes.
 */
package com.syrelio.snap.helper;

public class FlurryHelper {
	
	public static final String API_KEY = "YOUR_FLURRY_API_KEY";
	public static final String HOME_PAGE = "Home page";
	public static final String TOUR_PAGE = "Tour";
	public static final String INSTRUCTION_PAGE = "Instruction page";
	/**
	 * The report flow has one page name per step: submit, photo, location, category, description,
	 * login and success.
	 */
	public static final String REPORT_SUBMIT_PAGE = "Report submission page";
	public static final String REPORT_PHOTO_PAGE = "Report photo page";
	public static final String REPORT_LOCATION_PAGE = "Report location page";
	public static final String REPORT_CATEGORY_PAGE = "Report category page";
	public static final String REPORT_DESCRIPTION_PAGE = "Report description page";
	public static final String REPORT_LOGIN_PAGE = "Report login page";
	public static final String MY_ISSUES_PAGE = "My issues page";
	public static final String SUBSCRIBE_WORKPLACE_PAGE = "Subscribe to workplace page";
	public static final String SUBSCRIBER_LOGIN_PAGE = "Subscriber login";
	public static final String SUBSCRIBER_CHANGE_PIN_PAGE = "Subscriber change pin page";
	public static final String REPORT_SUCCESS_PAGE = "Report success page";
	public static final String SUBSCRIBER_EDIT_PROFILE = "Subscriber' profile page";
	public static final String SUBSCRIBER_ISSUE_DETAIL = "Subscriber's issue detail";
	public static final String SUBSCRIBER_ISSUES_LIST_PAGE = "Subscriber's issues";
	public static final String SUBSCRIBER_PHOTO_VIEW = "Subscriber's photo view page";
	public static final String SUBSCRIBER_WORKPLACE_PAGE = "Subscriber's workplaces";
	public static final String SETTINGS_PAGE = "Settings";
	
}
