/*
 * Keeps downloaded images as files in the app cache directory, indexed by a JSON object that maps
 * each URL to its last access time. getInstance(Context, JSONObject) must run first to set the
 * directory, BASE_CACHE_DIR and the index; every other method assumes them. downloadBitmapToCache
 * writes the file and records the entry, getFile refreshes access times, and
 * getListOfExpireCacheItem sweeps orphan files and stale entries while reporting URLs idle longer
 * than a day. saveCachePrefs persists the application's index to SharedPreferences.
 */
package com.syrelio.snap.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.syrelio.snap.SnapApplication;
import com.syrelio.snap.datatype.CacheItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SuperCache {

	/**
	 * checkExpire results; NOT_CACHED means no entry, DELETED means an entry whose file is gone.
	 */
	public final static int EXPIRE = 1;
	public final static int NOT_EXPIRE = 2;
	public final static int NOT_CACHED = 3;
	public final static int DELETED = 4;
	/**
	 * One day in milliseconds: 1000*60*60*24 = 86,400,000, well within int range.
	 */
	public final static int MAX_DURATION = 1000 * 60 * 60 * 24;
	/**
	 * Set once by the two-argument getInstance; later calls with other arguments leave it
	 * unchanged.
	 */
	private static SuperCache superCache = null;
	private static File cacheDir = null;
	public static String BASE_CACHE_DIR;
	/**
	 * Index mapping each URL to an object such as {"access_time":"5000"}.
	 */
	public JSONObject cacheJSON;

	/**
	 * The first call creates everything and adopts JSONdata by reference, so later edits show in
	 * the caller's object; JSONdata must not be null, as the other methods dereference the index.
	 */
	public static synchronized SuperCache getInstance(Context context,
			JSONObject JSONdata) {

		if (superCache == null) {
			superCache = new SuperCache();
			cacheDir = context.getCacheDir();
			SuperCache.makeSuperCacheDir();
			BASE_CACHE_DIR = cacheDir.getAbsolutePath();
			superCache.setCacheJSON(JSONdata);
		}
		
		return superCache;
	}

	public static synchronized void makeSuperCacheDir() {
		if (cacheDir != null && cacheDir.exists() == false)
			cacheDir.mkdirs();
	}

	/**
	 * Returns null until the two-argument getInstance has run.
	 */
	public static synchronized SuperCache getInstance() {
		return superCache;
	}

	private void setCacheJSON(JSONObject cacheJSON) {
		this.cacheJSON = cacheJSON;
	}

	/**
	 * Returns the URL's local file whether or not it is cached; a cached one first gets its access
	 * time refreshed, restarting expiry, and null comes back only if that update fails.
	 */
	public File getFile(String imgUrl) {

		CacheItem mItem = null;
		if (hasCacheItem(imgUrl) == true) {

			mItem = getExistentCacheItem(imgUrl);
			mItem.setAccess_time(Utils.getCurrentTimeMillis());
			if (saveToCache(mItem) == false) {
				return null;
			}
		}
		return new File(getLocalPath(imgUrl));
	}

	public CacheItem getExistentCacheItem(String url) {
		return new CacheItem(cacheJSON, url);
	}

	/**
	 * Side effect: an entry whose file is missing is dropped, so true means both entry and file
	 * exist.
	 */
	public boolean hasCacheItem(String url) {
		boolean result = false;
		if (cacheJSON.has(url)) {
			if (new File(getLocalPath(url)).exists() == true)
				result = true;
			else
				cacheJSON.remove(url);
		}

		return result;
	}

	/**
	 * Replaces the URL's entry with one holding only its access time as a quoted string, which
	 * optLong in checkExpire reads back as a number; any exception gives false.
	 */
	public boolean saveToCache(CacheItem mItem) {

		boolean result = false;
		JSONObject cacheData;

		try {
			cacheData = new JSONObject("{\"access_time\":" + "\""
					+ mItem.getAccess_time() + "\"" + "}");

			if (hasCacheItem(mItem.getUrl()))
				cacheJSON.remove(mItem.getUrl());
			cacheJSON.put(mItem.getUrl(), cacheData);
			result = true;
		} catch (Exception e) {

		}

		return result;

	}

	/**
	 * Persists the application's index, not this instance's field, under "cache_json" in
	 * "myprefs"; context must be an Activity or a Service, as any other type lets the second
	 * ClassCastException escape.
	 */
	public void saveCachePrefs(Context context) {

		SharedPreferences settings = context.getSharedPreferences("myprefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		JSONObject cacheData = null;
		try {
			Activity mActivity = (Activity) context;
			cacheData = ((SnapApplication) mActivity.getApplication()).cacheJSON;

		} catch (ClassCastException e) {
			Service mService = (Service) context;
			cacheData = ((SnapApplication) mService.getApplication()).cacheJSON;
		}

		if (cacheData != null) {
			editor.putString("cache_json", cacheData.toString());
			editor.commit();
		}

	}

	/**
	 * Records every entry's file name and classifies each entry by checkExpire; expired URLs are
	 * only returned, not removed.
	 */
	public ArrayList<String> getListOfExpireCacheItem(long current_time) {

		ArrayList<String> expiryList = new ArrayList();
		ArrayList<String> existingCacheFiles = new ArrayList();
		ArrayList<String> deletedFiles = new ArrayList();
		Iterator<?> mIterator = cacheJSON.keys();
		int item_state;
		while (mIterator.hasNext()) {
			String mUrl = (String) mIterator.next();
			existingCacheFiles.add(getFileNameFromURL(mUrl));
			item_state = checkExpire(mUrl, current_time);

			if (item_state == SuperCache.EXPIRE)
				expiryList.add(mUrl);
			else if (item_state == SuperCache.DELETED)
				deletedFiles.add(mUrl);
		}

		// Entries are removed only after the loop, so the index is not changed while its keys are
		// iterated.
		deleteTrashFilesInCachDir(existingCacheFiles);
		for (int i = 0; i < deletedFiles.size(); i++)
			cacheJSON.remove(deletedFiles.get(i));

		return expiryList;
	}

	/**
	 * Downloads into the URL's cache file and decodes it at the given width; any failure,
	 * including a failed close, returns null.
	 */
	public Bitmap downloadBitmapToCache(String imgURL, int width) {

		File f = null;
		CacheItem newCacheItem = null;
		URL imageUrl = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		Bitmap bmp = null;

		try {
			// if fail happens return null
			f = getFile(imgURL);
			// The new entry is stamped now but recorded only after the copy and decode succeed.
			newCacheItem = new CacheItem(imgURL, Utils.getCurrentTimeMillis());
			imageUrl = new URL(imgURL);
			conn = (HttpURLConnection) imageUrl.openConnection();
			// Five-second connect and read limits keep a stalled server from blocking
			// indefinitely.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			is = conn.getInputStream();
			// A null file from getFile makes this throw, and the catch turns that into a null
			// result.
			os = new FileOutputStream(f);

			if (Utils.CopyStream(is, os)) {
				bmp = Utils.decodeBitmapWithRightOrientation(
						f.getAbsolutePath(), width);
				if (!saveToCache(newCacheItem))
					bmp = null;
			}

		} catch (Exception ex) {
			bmp = null;
		} finally {
			if (conn != null)
				conn.disconnect();
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (Exception e) {
				bmp = null;
			}
		}

		return bmp;
	}

	public void deleteCacheItem(String url) {
		File mFile = new File(getLocalPath(url));
		mFile.delete();
		cacheJSON.remove(url);
	}

	/**
	 * Deletes every file whose name is not in the list; list() returns null when the directory
	 * cannot be read, and then nothing is deleted.
	 */
	private void deleteTrashFilesInCachDir(ArrayList<String> existingCacheFiles) {
		String[] allFiles = cacheDir.list();
		if (allFiles != null) {

			for (String str : allFiles) {
				if (!existingCacheFiles.contains(str)) {
					File toDelete = new File(cacheDir, str);
					toDelete.delete();
				}
			}
		}
	}

	/**
	 * With current_time 100,000,000 the cutoff is 13,600,000, so access_time 10,000,000 is EXPIRE
	 * and 50,000,000 is NOT_EXPIRE; a missing access_time reads as 0 and expires.
	 */
	public int checkExpire(String url, long current_time) {
		JSONObject mItem = cacheJSON.optJSONObject(url);
		long access_time;
		int result = 0;

		if (mItem == null)
			result = SuperCache.NOT_CACHED;
		else if (new File(getLocalPath(url)).exists() == false) {
			result = SuperCache.DELETED;
		} else {
			access_time = mItem.optLong("access_time");
			if (access_time < current_time - SuperCache.MAX_DURATION)
				result = SuperCache.EXPIRE;
			else
				result = SuperCache.NOT_EXPIRE;
		}
		return result;

	}

	private String getLocalPath(String URL) {
		return BASE_CACHE_DIR + "/" + getFileNameFromURL(URL);

	}

	/**
	 * Keeps the text after the last slash and removes every ".png" and ".jpg", so
	 * ".../img/photo.jpg" becomes "photo"; URLs with the same last part share one file.
	 */
	private String getFileNameFromURL(String URL) {
		int slashIndex = URL.lastIndexOf("/");
		return URL.substring(slashIndex + 1, URL.length()).replace(".png", "")
				.replace(".jpg", "");
	}

}
