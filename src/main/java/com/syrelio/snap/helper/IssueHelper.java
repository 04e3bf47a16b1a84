/*
 * Converts Issue objects to ContentValues for the provider, and reads a workplace's subscriber
 * issues back grouped by creation day. getIssuesSortedByDate queries the rows in ascending
 * creation time and hands each Issue it builds to addIssueSortedByDate. That method files the
 * issue under a dd-MM-yyyy key in an insertion-ordered map.
 */
package com.syrelio.snap.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syrelio.snap.datatype.Issue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IssueHelper {

	public final static String TAG = "IssueHelper";


	/**
	 * Status is not among the columns written here.
	 */
	public static ContentValues getContentValue(Issue issue) {

		ContentValues values = new ContentValues();

		values.put("_id", issue.getId());
		values.put("informant_id", issue.getInformant_id());
		values.put("location_id", issue.getLocation_id());
		values.put("category", issue.getCategory());
		values.put("description", issue.getDescription());
		values.put("photo_path", issue.getPhoto_path());
		values.put("x", issue.getX());
		values.put("y", issue.getY());
		values.put("created_time", issue.getCreated_time());

		return values;
	}


	public static Map<String, ArrayList<Issue>> getIssuesSortedByDate(
			Context context, long workplace_id) {

		// LinkedHashMap keeps keys in insertion order, and rows arrive oldest first, so the day
		// keys come out in ascending date order.
		Map<String, ArrayList<Issue>> issue_map = new LinkedHashMap<String, ArrayList<Issue>>();

		// The projection order fixes the column indexes 0 to 3 read in the loop below; reordering
		// PROJECTION means changing those indexes too.
		String[] PROJECTION = new String[] { "_id",
				"description", "status",
				"created_time" };

		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(Issue.CONTENT_SUBSCRIBER_URI,
				PROJECTION, "workplace_id = ?",
				new String[] { String.valueOf(workplace_id) },
				"created_time ASC");

		// move cursor to first row
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Issue issue = new Issue();
			issue.setId(cursor.getLong(0));
			issue.setDescription(cursor.getString(1));
			issue.setStatus(cursor.getString(2));
			issue.setCreated_time(cursor.getLong(3));
			addIssueSortedByDate(issue, issue_map);
			cursor.moveToNext();
		}

		cursor.close();

		return issue_map;

	}

	private static void addIssueSortedByDate(Issue issue,
			Map<String, ArrayList<Issue>> issue_map) {

		// Dates are formatted in the device's default time zone, so an issue's day key follows
		// local time. Every existing key is checked in turn; when none equals the new day, a new
		// list is created for that day.
		String format = "dd-MM-yyyy";

		SimpleDateFormat sdf = new SimpleDateFormat(format);

		String date_string = sdf.format(new Date(issue.getCreated_time()));

		Set<String> dateSet = issue_map.keySet();

		Iterator<String> iterator = dateSet.iterator();
		String mDate;

		while (iterator.hasNext()) {
			mDate = iterator.next();
			if (date_string.equals(mDate)) {
				issue_map.get(mDate).add(issue);
				return;
			}

		}

		ArrayList<Issue> mList = new ArrayList<Issue>();
		mList.add(issue);
		issue_map.put(date_string, mList);

	}
}
