package com.syrelio.snap.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * 
 * Provides simple helper routines for showing toasts.
 * 
 */
public class UiUtils {

	/**
	 * 
	 * Creates a short toast view
	 * 
	 * @param context
	 * @param string
	 */
	public static void makeShortToast(Context context, String string) {
		// Toast needs a thread with a Looper, normally the main thread.
		Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 
	 * Creates a short toast view
	 * 
	 * @param context
	 * @param stringID
	 */
	public static void makeShortToast(Context context, int stringID) {
		// stringID must be a string resource ID; otherwise Resources.NotFoundException is thrown.
		Toast.makeText(context, stringID, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 
	 * Creates a long toast view
	 * 
	 * @param context
	 * @param string
	 */
	public static void makeLongToast(Context context, String string) {
		Toast.makeText(context, string, Toast.LENGTH_LONG).show();
	}

	/**
	 * 
	 * Creates a long toast view
	 * 
	 * @param context
	 * @param stringID
	 */
	public static void makeLongToast(Context context, int stringID) {
		Toast.makeText(context, stringID, Toast.LENGTH_LONG).show();
	}

	/**
	 * Behaves the same as makeLongToast(Context, String).
	 */
	public static void makeAppToast(Context context, String string) {
		Toast.makeText(context, string, Toast.LENGTH_LONG).show();
	}
}
