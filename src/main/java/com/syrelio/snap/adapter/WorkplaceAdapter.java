/*
 * Adapts a workplace cursor, queried with PROJECTION, to list items that use the subscriber
 * notification item layout. newView caches the number and address text views in a ViewHolder.
 * bindView fills those views and attaches the row's id and company name as keyed tags, which can
 * be read back from the view with getTag and the same resource keys.
 */
package com.syrelio.snap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrelio.snap.R;

public class WorkplaceAdapter extends CursorAdapter {

	private static final int ID_COL = 0;
	private static final int NUMBER_COL = 1;
	private static final int ADDRESS_COL = 2;
	private static final int COMPANY_COL = 3;

	private LayoutInflater inflater;

	public WorkplaceAdapter(Context context, Cursor c) {
		super(context, c, 0);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static final String[] PROJECTION = { "_id",
			"number", "addresses", "company" };

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();
		holder.tv_workplace_number.setText(cursor.getString(NUMBER_COL));
		holder.tv_workplace_address.setText(cursor.getString(ADDRESS_COL));
		// Keyed tags need resource ids as keys, which Android enforces, and they sit alongside the
		// unkeyed ViewHolder tag without replacing it. The company name is carried only as a tag
		// and is not displayed.
		view.setTag(R.string.workplace_id, cursor.getLong(ID_COL));
		view.setTag(R.string.company_name, cursor.getString(COMPANY_COL));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(
				R.layout.subscriber_notifications_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.tv_workplace_number = (TextView) view
				.findViewById(R.id.tv_workplace_number);
		holder.tv_workplace_address = (TextView) view
				.findViewById(R.id.tv_workplace_address);

		view.setTag(holder);
		return view;
	}

	private static class ViewHolder {
		public TextView tv_workplace_number;
		public TextView tv_workplace_address;

	}

}
