/*
 * Shows one photo in a zoomable view, closing at once when the intent has no photo path. If
 * SuperCache already holds the URL, the cached file is decoded at display width on the UI thread
 * while holding the cache's lock; otherwise DisplayPhotoAsyncTask downloads it into the cache in
 * the background and shows it when done. onStop dismisses any progress dialog and saves the
 * cache's preferences.
 */
package com.syrelio.snap;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.syrelio.snap.helper.SuperCache;
import com.syrelio.snap.helper.Utils;
import com.syrelio.snap.view.ZoomableImageView;

import java.io.File;

public class SubscriberPhotoViewActivity extends SnapBaseActivity {

	// Intent name
	public static final String PHOTO_PATH = "photo_path";

	private ProgressDialog pd;

	private SuperCache superCache;

	// View objects
	private ZoomableImageView iv_photo;

	// Image url
	private String photo_url;
	/**
	 * Display width in pixels, passed as the target width to both decode paths.
	 */
	int deviceWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get photo url from intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		deviceWidth = Utils.getDisplayMetrics(this).widthPixels;
		if (extras != null) {
			photo_url = extras.getString(PHOTO_PATH);
		}

		if (photo_url == null) {
			finish();
		} else {
			superCache = SuperCache.getInstance();

			iv_photo = (ZoomableImageView) findViewById(R.id.iv_photo);

			// The lookup and the decode happen under the shared cache's lock; the file is taken
			// before the hasCacheItem check and used only when that check passes.
			synchronized (superCache) {
				File f = superCache.getFile(photo_url);
				if (superCache.hasCacheItem(photo_url)) {
					Bitmap bmp = Utils.decodeBitmapWithRightOrientation(f.getAbsolutePath(), deviceWidth);
					if (bmp != null) {
						iv_photo.setBitmap(bmp);
					}
				} else {
					// Get photo from server
					new DisplayPhotoAsyncTask().execute();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Cancel progress dialog
		if (pd != null) {
			pd.dismiss();
		}

		// finish() in onCreate skips onStop, so superCache is set whenever this runs.
		superCache.saveCachePrefs(this);
	}

	@Override
	public void setActivityInfo() {
		activity_id = SUBSCRIBER_PHOTOVIEW_ACTIVITY;
	}

	/**
	 * Retrieve the photo from server and display on the screen
	 * 
	 */
	private class DisplayPhotoAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private Bitmap bmp;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(SubscriberPhotoViewActivity.this);
			pd.setMessage(getString(R.string.progress_dialog_message));
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg) {

			// Returns null on failure; onPostExecute then leaves the view empty with no message.
			bmp = superCache.downloadBitmapToCache(photo_url, deviceWidth);

			if (bmp == null) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Cancel progress dialog
			if (pd != null) {
				pd.dismiss();
			}

			if (result) {
				iv_photo.setBitmap(bmp);
			}

		}

	}

}
