/*
 * Static helpers used across the screens: starting activities without duplicates, input checks,
 * stream and file copying, and photo preparation. resizeImageFile builds on
 * decodeBitmapWithRightOrientation, so upload copies share its sampling and EXIF rotation.
 */
package com.syrelio.snap.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	private static final int BUFFER_SIZE = 8192;
	private static final int UPLOAD_JPEG_QUALITY = 85;

	/**
	 * REORDER_TO_FRONT brings a running instance of the activity forward instead of stacking a
	 * second one; when none runs, a new one starts.
	 */
	public static void startActivityIfNotExist(Activity activity, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static boolean isEmptyString(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Letters with spaces, dots, apostrophes and hyphens between them.
	 */
	public static boolean isValidName(String name) {
		// Trimming comes before matching, so outer spaces are allowed; Jean-Luc passes, while -Ann
		// and Ann2 fail.
		return !isEmptyString(name) && name.trim().matches("[\\p{L}][\\p{L} .'-]*");
	}

	public static boolean isValidEmail(String email) {
		return !isEmptyString(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * A phone number is digits only.
	 */
	public static boolean isValidPhoneNo(String phone) {
		// Unlike the name and email checks, the value is not trimmed, so a leading or trailing
		// space fails, as do + and -.
		return !isEmptyString(phone) && phone.matches("[0-9]+");
	}

	/**
	 * Copies until the end of the input. The streams are left open for the caller to close.
	 */
	public static boolean CopyStream(InputStream is, OutputStream os) {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		try {
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			os.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean copyFile(String src, String dst) {
		InputStream is = null;
		OutputStream os = null;
		boolean copied = false;
		try {
			is = new FileInputStream(src);
			os = new FileOutputStream(dst);
			copied = CopyStream(is, os);
		} catch (IOException e) {
			copied = false;
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				// A failure to close also counts as a failed copy, so true means opening, copying
				// and closing all succeeded.
				copied = false;
			}
		}
		return copied;
	}

	/**
	 * Decodes with the largest power-of-two sample that keeps the width at reqWidth or more, then
	 * turns the bitmap upright by the file's EXIF orientation. Returns null when the file cannot be
	 * decoded.
	 */
	public static Bitmap decodeBitmapWithRightOrientation(String path, int reqWidth) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so the full image is not loaded just to pick
		// the sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}

		int sample_size = 1;
		// The loop stops before the halved width would drop below reqWidth. A 4000-pixel-wide
		// photo with reqWidth 1024 tries 2 (2000 is kept) and then 4 (1000 is too small), so it
		// decodes at sample 2. A reqWidth of 0 or less keeps the full size.
		while (reqWidth > 0 && options.outWidth / (sample_size * 2) >= reqWidth) {
			sample_size *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample_size;
		Bitmap bmp = BitmapFactory.decodeFile(path, options);
		if (bmp == null) {
			return null;
		}

		int degrees = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException e) {
			// Unreadable EXIF leaves the bitmap as decoded; mirrored orientations also fall
			// through to no rotation.
			degrees = 0;
		}
		if (degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		return bmp;
	}

	/**
	 * Writes an upright JPEG copy whose longer side is at most maxSide into a temporary file, for
	 * upload. Returns null when the photo cannot be read or written.
	 */
	public static File resizeImageFile(String path, int maxSide) {
		Bitmap bmp = decodeBitmapWithRightOrientation(path, maxSide);
		if (bmp == null) {
			return null;
		}
		// The sampled bitmap can still be up to twice maxSide. Continuing the example with maxSide
		// 1024, 2000 by 1500 scales by 0.512 to 1024 by 768. After rotation the longer side may be
		// the height, which is why the larger of the two is used.
		int longer_side = Math.max(bmp.getWidth(), bmp.getHeight());
		if (longer_side > maxSide) {
			float scale = (float) maxSide / longer_side;
			bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale),
					Math.round(bmp.getHeight() * scale), true);
		}

		OutputStream os = null;
		try {
			// The file is created in the default temporary directory and is not deleted here; the
			// caller owns it.
			File resized = File.createTempFile("upload", ".jpg");
			os = new FileOutputStream(resized);
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, UPLOAD_JPEG_QUALITY, os)) {
				return null;
			}
			return resized;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
		}
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
