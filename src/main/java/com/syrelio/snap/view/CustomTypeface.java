/*
 * Sets a TextView's typeface from a font file in the app assets, named by the typefaceAsset
 * attribute. Each loaded Typeface is kept in a static map keyed by asset path, so views using the
 * same font share one instance and the file is read once. setCustomTypeface reads the attribute
 * and hands the path to setTypeface. setTypeface skips empty paths, loads the font on a cache
 * miss, and leaves the view unchanged if loading fails.
 */
package com.syrelio.snap.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syrelio.snap.R;

import java.util.HashMap;
import java.util.Map;

public class CustomTypeface {

	private static Map<String, Typeface> mTypefaces;

	public static void setCustomTypeface(Context context, AttributeSet attrs,
			TextView textView) {
		// Views drawn in the layout editor's preview are left alone.
		if (textView != null && !textView.isInEditMode()) {
			String typefaceAssetPath = null;
			// The map is created lazily here, but setTypeface uses it without a null check, so a
			// direct call to setTypeface with a path works only after this method has run once.
			if (mTypefaces == null) {
				mTypefaces = new HashMap<String, Typeface>();
			}
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.CustomFontTextView);
			if (a == null) {
				setTypeface(context, textView);
			} else {
				typefaceAssetPath = a.getString(R.styleable.CustomFontTextView_typefaceAsset);
				setTypeface(context, textView, typefaceAssetPath);
				a.recycle();
			}
		}
	}

	public static void setTypeface(Context context, TextView textView,
			String... customTypefaceAssetPath) {
		String typefaceAssetPath = null;
		// Only the first of the varargs is used; calling with none leaves the path null, and
		// nothing changes.
		if (customTypefaceAssetPath != null
				&& customTypefaceAssetPath.length >= 1) {
			typefaceAssetPath = customTypefaceAssetPath[0];
		}
		if (!TextUtils.isEmpty(typefaceAssetPath)) {
			Typeface typeFace = null;
			if (mTypefaces.containsKey(typefaceAssetPath)) {
				typeFace = mTypefaces.get(typefaceAssetPath);
			} else {
				try {
					typeFace = Typeface.createFromAsset(context.getAssets(),
							typefaceAssetPath);
				} catch (Exception e) {
				}
				// A failed load is not cached, so the next view naming the same path tries the
				// asset again.
				if (typeFace != null) {
					mTypefaces.put(typefaceAssetPath, typeFace);
				}
			}
			if (typeFace != null) {
				textView.setTypeface(typeFace);
			}
		}
	}
}
