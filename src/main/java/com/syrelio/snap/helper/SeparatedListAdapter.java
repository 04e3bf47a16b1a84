/*
 * Merges several adapters into one ListView adapter by giving each section count+1 positions: a
 * header at the section's first position, then its rows. Every position method walks the sections
 * in insertion order and subtracts each section's size until the position falls inside one. The
 * LinkedHashMap order and the header adapter's order must therefore stay in step.
 */
package com.syrelio.snap.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One list made of titled sections. Each section is a header row, inflated from the header
 * layout and not clickable, followed by the rows of the section's own adapter, which are passed
 * through unchanged.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_SECTION_HEADER = 0;

	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private final ArrayAdapter<String> headers;

	public SeparatedListAdapter(Context context, int headerLayout) {
		headers = new ArrayAdapter<String>(context, headerLayout);
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	@Override
	public Object getItem(int position) {
		// With section A of 2 rows and B of 3, the positions run header A at 0, A rows at 1 to 2,
		// header B at 3 and B rows at 4 to 6; getItem(4) skips A's 3 positions and returns
		// B.getItem(0).
		for (Map.Entry<String, Adapter> entry : sections.entrySet()) {
			int size = entry.getValue().getCount() + 1;
			if (position == 0) {
				return entry.getKey();
			}
			if (position < size) {
				return entry.getValue().getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// One type serves all headers, and every section adds its own types, so a recycled view is
		// only handed to a row of the same kind.
		int total = 1;
		for (Adapter adapter : sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	/**
	 * Header rows share type 0; each section's own types follow after those of the sections
	 * before it.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				// With A using one type and B two, A rows get type 1 and B rows get types 2 and 3.
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the ListView ask isEnabled for each position, which is how the header rows
		// are turned off.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section_number = 0;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return headers.getView(section_number, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
			section_number++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
