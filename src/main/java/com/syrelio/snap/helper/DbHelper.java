/*
 * Queries a content provider for the _id values of the rows that match every given condition, and
 * returns them in ascending order.
 */
package com.syrelio.snap.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DbHelper {
	public static List<Long> getIds(Context context, Uri uri,
			List<String> selects, List<String> selectArgs) {
		// build the basic query
		String join_selects = null;
		String[] join_selectArgs = null;
		if (selects != null) {
			// Conditions are joined with AND: ["a = ?", "b = ?"] becomes "a = ? AND b = ?", and
			// selectArgs must fill the ? marks in that same order.
			join_selects = TextUtils.join(" AND ", selects);
		}
		if (selectArgs != null) {
			join_selectArgs = selectArgs.toArray(new String[selectArgs.size()]);
		}
		Cursor c = context.getContentResolver().query(uri,
				new String[] { BaseColumns._ID }, join_selects,
				join_selectArgs, BaseColumns._ID + " ASC");

		// When no rows match, the result is an empty list.
		List<Long> retval = new ArrayList<Long>(c.getCount());
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				retval.add(c.getLong(0));
				c.moveToNext();
			}
		}

		c.close();
		return retval;
	}

}
