/*
 * Holds one workplace record: an id, a company name, a number and an integer status. It also names
 * the database columns, JSON keys, and content-provider types and URI for such records. The JSON
 * constructor fills the fields from a server object, and the setters allow later changes.
 */
package com.syrelio.snap.datatype;

import android.net.Uri;

import org.json.JSONObject;

public class Workplace {

	/* database columns */
	public final static String ID_COL = "_id";
	public final static String ADDRESS_COL = "addresses";
	public final static String COMPANY_COL = "company";
	public final static String NUMBER_COL = "number";
	public final static String STATUS_COL = "status";
	/**
	 * Rows are listed by workplace number, lowest first.
	 */
	public final static String DEFAULT_SORT_ORDER = NUMBER_COL + " ASC";

	/* JSON */
	final static String ID_JSON = "Id";
	final static String NUMBER_JSON = "Number";
	final static String STATUS_JSON = "Status";
	final static String COMPANY_JSON = "CompanyName";
	final static String ADDRESS_JSON = "Address";

	private long id;
	private String company_name;
	/**
	 * Starting as "" keeps getNumber from returning null for objects made with the no-argument or
	 * id constructors; company_name has no such default.
	 */
	private String number = "";
	private int status;
	
	public Workplace() {
	}

	public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mom.workplace";
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mom.workplace";
	public final static Uri CONTENT_URI = Uri.parse("content://com.syrelio.snap.provider/workplace");

	public Workplace(long id) {
		this.id = id;
	}

	/**
	 * Missing keys fall back to org.json defaults: 0 for id and status, and "" for company name
	 * and number, so a Workplace built from an empty object has id 0 and empty strings.
	 */
	public Workplace(JSONObject mData) {
		id = mData.optLong(ID_JSON);
		company_name = mData.optString(COMPANY_JSON);
		number = mData.optString(NUMBER_JSON);
		status = mData.optInt(STATUS_JSON);

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getCompany_name() {
		return company_name;
	}

	public void setCompany_name(String company_name) {
		this.company_name = company_name;
	}

}
