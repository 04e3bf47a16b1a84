/*
 * Application object holding process-wide state: the isTrial flag read by the report screens, and
 * a SuperCache built at startup from a JSON object stored in the myprefs file under cache_json.
 */
package com.syrelio.snap;

import android.app.Application;
import android.content.SharedPreferences;

import com.syrelio.snap.helper.SuperCache;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapApplication extends Application {
	
	/**
	 * Not persisted, so it starts as false each time the process starts.
	 */
	public boolean isTrial = false;
	public SuperCache superCache;
	public JSONObject cacheJSON;
    public static final String CACHE_JSON = "cache_json";
    public static final String MYPREFS = "myprefs";
	
    @Override
	public void onCreate(){
		super.onCreate();
		
		loadCacheJSON();
		// loadCacheJSON runs first so that getInstance receives a non-null object.
		superCache = SuperCache.getInstance(this, cacheJSON);
	}
	
    private void loadCacheJSON(){
    	SharedPreferences prefs = getSharedPreferences(MYPREFS, MODE_PRIVATE);
    	// A missing key yields an empty string, which JSONObject rejects with JSONException. A
    	// first launch or a corrupt stored value therefore falls back to an empty object.
    	String cache_json_str = prefs.getString(CACHE_JSON, "");
    	try {
			cacheJSON = new JSONObject(cache_json_str);
		} catch (JSONException e) {
			cacheJSON = new JSONObject();
		}
    	
    }
    
}
