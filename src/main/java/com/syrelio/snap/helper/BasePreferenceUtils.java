/*
 * Static getters over the default SharedPreferences that return the given default when the key is
 * absent; a key that holds another type makes the underlying getter throw ClassCastException.
 */
package com.syrelio.snap.helper;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads from the default SharedPreferences, the same file the screens use.
 */
public class BasePreferenceUtils {

	public static String getString(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	public static long getLong(Context context, String key, long defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
	}
}
