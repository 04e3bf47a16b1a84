/*
 * Text field that applies the custom typeface and, unless the asciiCharacters attribute is false,
 * limits what can be typed. Numeric fields accept only the ten digits, and all other fields get
 * the ASCII input filter. The restriction is set up only by the constructors that receive an
 * AttributeSet; the code-only constructor sets the typeface alone.
 */
package com.syrelio.snap.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

import com.syrelio.snap.R;
import com.syrelio.snap.helper.AsciiCharactersInputFilter;

public class CustomEditText extends EditText {

	private static final InputFilter[] INPUT_FILTER_ASCII_TEXT = new InputFilter[] { new AsciiCharactersInputFilter() };
	
	public CustomEditText(Context context) {
		super(context);
		CustomTypeface.setCustomTypeface(context, null, this);
		initView();
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomTypeface.setCustomTypeface(context, attrs, this);
		initView();
		customAttributeSet(attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		CustomTypeface.setCustomTypeface(context, attrs, this);
		initView();
		customAttributeSet(attrs);
	}

	private void initView() {

	}
	
	private void customAttributeSet(AttributeSet attrs) {
		TypedArray a = this.getContext().obtainStyledAttributes(attrs,
				R.styleable.CustomEditText);
		if (a != null) {
			// The attribute defaults to true, so the restriction applies whenever a layout leaves
			// it out; the value is read before recycle, which makes the early recycle harmless.
			boolean isAsciiCharacters = a.getBoolean(R.styleable.CustomEditText_asciiCharacters, true);
			a.recycle();
			if (isAsciiCharacters) {
				// A field with no input type is first made plain text, so it gets the ASCII filter
				// rather than the digit listener.
				if (getInputType() == InputType.TYPE_NULL) {
					setInputType(InputType.TYPE_CLASS_TEXT);
				}
				// This tests a class bit: a number field (class 2) passes, and so does a phone
				// field (class 3), since 3 & 2 is 2, while text (1) and datetime (4) fall through
				// to the filter.
				if ((getInputType() & InputType.TYPE_CLASS_NUMBER) > 0) {
					setKeyListener(DigitsKeyListener.getInstance("0123456789"));
				} else {
					setFilters(INPUT_FILTER_ASCII_TEXT);
				}
			}
		}
	}
}
