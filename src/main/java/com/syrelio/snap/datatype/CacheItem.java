/*
 * Pairs a URL with an access time, given directly or read from the JSON entry stored under that
 * URL, whose time sits under the access_time key.
 */
package com.syrelio.snap.datatype;

import org.json.JSONObject;

public class CacheItem {

	String url;
	long access_time;
	public final static String ACCESS_TIME = "access_time";

	public CacheItem(JSONObject cacheObject, String url) {
		this.url = url;
		// optLong yields 0 when the access_time key is missing.
		this.access_time = cacheObject.optJSONObject(url).optLong(
				ACCESS_TIME);
	}

	public CacheItem(String url, long access_time) {
		this.url = url;
		this.access_time = access_time;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getAccess_time() {
		return access_time;
	}

	public void setAccess_time(long access_time) {
		this.access_time = access_time;
	}

}
