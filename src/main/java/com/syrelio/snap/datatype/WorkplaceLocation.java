/*
 * Describes one geographic location of a workplace: coordinates, address, the owning workplace's
 * id and number, the company name, and an optional list of issues that callers attach. It also
 * names the database columns, JSON keys, and content-provider types and URI for these rows.
 * Objects come from raw coordinates, a fuller constructor or a server JSON object, and after that
 * they are plain mutable holders.
 */
package com.syrelio.snap.datatype;

import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONObject;

public class WorkplaceLocation {

	/* database columns */
	public final static String ID_COL = "_id";
	public final static String WORKPLACE_ID_COL = "workplace_id";
	public final static String ADDRESS_COL = "address";
	public final static String LAT_COL = "latitude";
	public final static String LONG_COL = "longitude";
	/**
	 * Rows sort alphabetically by address.
	 */
	public final static String DEFAULT_SORT_ORDER = ADDRESS_COL + " ASC";

	/* Json */
	public final static String ID_JSON = "LocationId";
	public final static String WORKPLACE_ID_JSON = "WorkplaceId";
	public final static String NUMBER_JSON = "WorkplaceNumber";
	public final static String COMPANY_NAME_JSON = "CompanyName";
	public final static String LAT_JSON = "Latitude";
	public final static String LONG_JSON = "Longitude";
	public final static String ADDRESS_JSON = "Address";

	private long id;
	private long workplace_id;
	private double latitude;
	private double longitude;
	private String address = "";
	private String company_name = "";
	/**
	 * No constructor sets this, so it stays null until setIssues is called and getIssues can
	 * return null.
	 */
	private ArrayList<Issue> issues;
	private String workplace_number = "";

	public WorkplaceLocation() {

	}

	/**
	 * Address, company name and workplace number stay "", and both ids stay 0.
	 */
	public WorkplaceLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * The id set here is the location id, not the workplace id; workplace_id and workplace_number
	 * keep their defaults.
	 */
	public WorkplaceLocation(double latitude, double longitude, String address,
			long id, String company) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.id = id;
		this.company_name = company;
	}

	/**
	 * Missing numeric keys give 0 for the ids but NaN for latitude and longitude, because
	 * optDouble defaults to NaN, and missing strings give "". A location built from an empty
	 * object therefore has NaN coordinates, and any later arithmetic on them also yields NaN.
	 */
	public WorkplaceLocation(JSONObject data) {

		id = data.optLong(ID_JSON);
		workplace_id = data.optLong(WORKPLACE_ID_JSON);
		workplace_number =data.optString(NUMBER_JSON);
		company_name = data.optString(COMPANY_NAME_JSON);
		latitude = data.optDouble(LAT_JSON);
		longitude = data.optDouble(LONG_JSON);
		address = data.optString(ADDRESS_JSON);

	}

	public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mom.workplaceLocation";
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mom.workplaceLocation";
	public final static Uri CONTENT_URI = Uri.parse("content://com.syrelio.snap.provider/workplaceLocation");


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWorkplace_id() {
		return workplace_id;
	}

	public void setWorkplace_id(long workplace_id) {
		this.workplace_id = workplace_id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public ArrayList<Issue> getIssues() {
		return issues;
	}

	public void setIssues(ArrayList<Issue> issues) {
		this.issues = issues;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCompany_name() {
		return company_name;
	}

	public void setCompany_name(String company_name) {
		this.company_name = company_name;
	}

	public String getWorkplace_number() {
		return workplace_number;
	}

	public void setWorkplace_number(String workplace_number) {
		this.workplace_number = workplace_number;
	}

	

}
