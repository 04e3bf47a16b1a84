/*
 * A plain holder for one issue row, plus the content provider addresses for the reporter's and a
 * subscriber's issue lists. Only id, description, created time and status have setters; the other
 * fields are only read back through getters.
 */
package com.syrelio.snap.datatype;

import android.net.Uri;

/**
 * An issue row: the reporter's own issues live under CONTENT_URI, the issues at a subscriber's
 * workplaces under CONTENT_SUBSCRIBER_URI.
 */
public class Issue {

	public final static Uri CONTENT_URI = Uri.parse("content://com.syrelio.snap.provider/issue");
	public final static Uri CONTENT_SUBSCRIBER_URI = Uri
			.parse("content://com.syrelio.snap.provider/subscriberIssue");

	private long id;
	private String informant_id;
	private long location_id;
	private String category;
	private String description;
	/**
	 * In the provider rows the tests insert, this column holds an ObjectSerializer string of a
	 * list of photo paths rather than a single path.
	 */
	private String photo_path;
	private double x;
	private double y;
	/**
	 * Milliseconds since the epoch, as the tests store it from getTimeInMillis().
	 */
	private long created_time;
	private String status;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getInformant_id() {
		return informant_id;
	}

	public long getLocation_id() {
		return location_id;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPhoto_path() {
		return photo_path;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public long getCreated_time() {
		return created_time;
	}

	public void setCreated_time(long created_time) {
		this.created_time = created_time;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
