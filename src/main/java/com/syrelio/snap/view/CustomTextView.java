/*
 * Text view that sets its typeface from the typefaceAsset layout attribute through CustomTypeface
 * in every constructor. The code-only constructor passes no attributes, so no path is found and
 * the default typeface stays.
 */
package com.syrelio.snap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
		CustomTypeface.setCustomTypeface(context, null, this);
		initView();
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomTypeface.setCustomTypeface(context, attrs, this);
		initView();
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		CustomTypeface.setCustomTypeface(context, attrs, this);
		initView();
	}

	private void initView() {

	}
}
