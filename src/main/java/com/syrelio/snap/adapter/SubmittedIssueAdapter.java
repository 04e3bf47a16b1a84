/*
 * Binds rows of a submitted-issues cursor to list items. newView inflates the layout given to the
 * constructor and caches its views in a ViewHolder set as the view's tag. bindView reuses that
 * holder to show the description as the title, the issue number and the status. The cursor must be
 * queried with PROJECTION so that the column indexes match.
 */
package com.syrelio.snap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelio.snap.R;

/**
 * @access public
 * @description adapter for submitted issues listview
 * 
 */

public class SubmittedIssueAdapter extends CursorAdapter {

	public static final String[] PROJECTION = { "_id",
			"informant_id", "description", "status" };
	
	// Column indexes in PROJECTION
	private static final int ID_COL = 0;
	private static final int INFORMANT_ID_COL = 1;
	private static final int DESCRIPTION_COL = 2;
	private static final int STATUS_COL = 3;

	private final LayoutInflater mLayoutInflater;
	private final int mLayout;

	public SubmittedIssueAdapter(Context context, Cursor c, int layout) {
		super(context, c, 0);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mLayout = layout;


	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.tv_title.setText(cursor.getString(DESCRIPTION_COL));
		// The label is the issue_no string, a space, then the row id; for example, id 42 gives
		// that string followed by " 42".
		holder.tv_issue_no.setText(context.getText(R.string.issue_no) + " " +cursor.getString(ID_COL));
		String status = cursor.getString(STATUS_COL);
		// Only the exact value "Acknowledged" is shown; anything else, including null, clears the
		// text so that a recycled view keeps no old status.
		if ((status != null) && status.equals("Acknowledged"))
			holder.tv_status.setText("Acknowledged");
		else
			holder.tv_status.setText("");

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		View view = mLayoutInflater.inflate(mLayout, null);
		ViewHolder holder = new ViewHolder();
		holder.tv_title = (TextView) view.findViewById(R.id.tv_issue_title);
		holder.tv_issue_no = (TextView) view.findViewById(R.id.tv_issue_no);
		holder.tv_status = (TextView) view.findViewById(R.id.tv_status);
		// The arrow view is cached in the holder, but bindView never changes it.
		holder.iv_arrow = (ImageView) view.findViewById(R.id.iv_arrow);
		view.setTag(holder);
		return view;
	}
	

	private static class ViewHolder {
		public ImageView iv_arrow;
		public TextView tv_issue_no;
		public TextView tv_title;
		public TextView tv_status;
		
	}

}
