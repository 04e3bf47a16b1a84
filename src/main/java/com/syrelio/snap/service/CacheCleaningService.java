/*
 * Deletes expired entries from the application-wide SuperCache on the IntentService worker thread.
 * It first takes the list of expired keys under the cache's lock, then deletes them one at a time,
 * and finally saves the cache state. Every access to superCache locks the cache object itself, so
 * other threads that lock it are kept out only for each single step.
 */
package com.syrelio.snap.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import com.syrelio.snap.SnapApplication;
import com.syrelio.snap.helper.SuperCache;
import com.syrelio.snap.helper.Utils;

import java.util.ArrayList;

public class CacheCleaningService extends IntentService {
	
	private static final String SERVICE_NAME = "SnapCacheCleaningService";
	private static final String TAG = "CacheCleaningService";
	private static int SLEEP_PERIOD = 4000;
	
	private ArrayList<String> listToClean;
	private SuperCache superCache;
	
	public CacheCleaningService () {
		super(SERVICE_NAME);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		superCache = ((SnapApplication) getApplication()).superCache;
		long current_time = Utils.getCurrentTimeMillis();
		synchronized (superCache) {
			listToClean = superCache.getListOfExpireCacheItem(current_time);
		}
		// Each delete takes the lock on its own and then sleeps 4000 ms outside it, so other users
		// of superCache can run between deletions. For example, ten expired keys keep this worker
		// busy for about 40 seconds.
		for (int i=0; i < listToClean.size(); i++) {
			synchronized (superCache) {
				String mUrl = listToClean.get(i);
				superCache.deleteCacheItem(mUrl);
			}
			SystemClock.sleep(SLEEP_PERIOD);
		}
		synchronized (superCache) {
			superCache.saveCachePrefs(this);
		}
	}

}
