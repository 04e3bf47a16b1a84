/*
 * Strips the non-ASCII characters from each typed or pasted range and keeps the rest in order, so
 * pasting café inserts caf.
 */
package com.syrelio.snap.helper;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops every character outside ASCII from what is typed or pasted.
 */
public class AsciiCharactersInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
			int dend) {
		StringBuilder kept = new StringBuilder();
		boolean dropped = false;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (c < 128) {
				kept.append(c);
			} else {
				dropped = true;
			}
		}
		// null keeps the source as it is
		return dropped ? kept : null;
	}
}
