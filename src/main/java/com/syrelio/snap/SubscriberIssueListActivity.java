/*
 * Shows the issues of one workplace as a sectioned list with one section per key of the map from
 * IssueHelper. onCreate reads the workplace id and company name from the launching intent and
 * closes the screen when the id is missing or zero; otherwise it sets up the views once. Each
 * onResume reloads the map and rebuilds the adapter, so the list is fresh whenever the screen
 * returns to the front. Tapping an issue row opens SubscriberIssueDetailsActivity with the issue
 * id that getView stored as the row's tag.
 */
package com.syrelio.snap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.helper.IssueHelper;
import com.syrelio.snap.helper.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SubscriberIssueListActivity extends SubscriberBaseActivity {

	// Debugging
	private static final String TAG = SubscriberIssueListActivity.class
			.getSimpleName();

	// Intent name
	public static final String WORKPLACE_ID = "workplace_id";
	public static final String COMPANY_NAME = "company_name";

	// ListView
	private ListView lv_issues;

	// TextViews
	private TextView tv_company_name;

	// Company information
	private Map<String, ArrayList<Issue>> issue_list;

	/**
	 * Stays 0 when the intent has no extras; 0 means no workplace, and onCreate finishes the
	 * screen.
	 */
	private long workplace_id;
	private String company_name;

	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get data from intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			workplace_id = extras.getLong(WORKPLACE_ID);
			company_name = extras.getString(COMPANY_NAME);
		}

		// getLong returns 0 for an absent key, so a missing id and an explicit 0 both end here.
		if (workplace_id == 0) {
			finish();
		} else {
			// An empty string keeps setText and the extra passed to the details screen from
			// getting null.
			if (company_name == null) {
				company_name = "";
			}

			initializeViews();
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Show list of issues of the company
		issue_list = IssueHelper.getIssuesSortedByDate(this, workplace_id);
		// The listener is reattached on every resume, replacing the previous one.
		displayViews();
	}

	@Override
	public void setActivityInfo() {
		activity_id = SUBSCRIBER_ISSUELIST_ACTIVITY;
	}

	/**
	 * Find and set the views
	 */
	private void initializeViews() {
		lv_issues = (ListView) findViewById(R.id.lv_issues);
		// The footer is added before displayViews sets an adapter, which older platforms require
		// for addFooterView.
		addFooter();

		tv_company_name = (TextView) findViewById(R.id.tv_company_name);
	}

	/**
	 * Display company name and issue list
	 */
	private void displayViews() {
		SeparatedListAdapter adapter = makeAdapter(issue_list);
		lv_issues.setAdapter(adapter);

		lv_issues.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long id) {
				// Show Issue Details Activity, ignoring the footer row
				if (pos != adapter.getCount() - 1) {
					// The footer is the last position of the list, so a tap at getCount() - 1
					// opens nothing.
					Intent issues_list_intent = new Intent(
							SubscriberIssueListActivity.this,
							SubscriberIssueDetailsActivity.class);
					// The tag is the boxed Long that IssueListItemAdapter.getView stores on each
					// item row.
					issues_list_intent
							.putExtra("issue_id",
									(Long) v.getTag());
					issues_list_intent.putExtra(COMPANY_NAME, company_name);

					startActivity(issues_list_intent);
				}
			}
		});

		tv_company_name.setText(company_name);
	}

	private void addFooter() {
		View footer = getLayoutInflater().inflate(
				R.layout.subscriber_issuelist_footer, null);
		lv_issues.addFooterView(footer);
	}

	/**
	 * Build a sectioned adapter with one section per key of the issue map
	 */
	public SeparatedListAdapter makeAdapter(
			Map<String, ArrayList<Issue>> issue_list) {
		// Sections are added in the map's iteration order, so the map returned by IssueHelper
		// decides the order of the headers.
		Iterator<Map.Entry<String, ArrayList<Issue>>> iter = issue_list.entrySet()
				.iterator();

		SeparatedListAdapter adapter = new SeparatedListAdapter(this,
				R.layout.subscriber_issuelist_header);
		ArrayList<Issue> issues = new ArrayList<Issue>();
		while (iter.hasNext()) {
			Map.Entry<String, ArrayList<Issue>> pairs = iter.next();
			issues = pairs.getValue();
			String headerLabel = pairs.getKey();
			// Each section gets its own adapter over the list taken straight from the map entry.
			adapter.addSection(headerLabel, new IssueListItemAdapter(this,
					issues));
		}
		return adapter;
	}

	/**
	 * List item adapter class for issue list
	 * 
	 */
	private class IssueListItemAdapter extends ArrayAdapter<Issue> {

		private LayoutInflater inflater;

		/**
		 * The layout and text view id go to ArrayAdapter, but getView below inflates and fills
		 * every row itself.
		 */
		public IssueListItemAdapter(Context context, List<Issue> items) {
			super(context, R.layout.subscriber_issuelist_item,
					R.id.list_item_title, items);

			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Issue issueData = getItem(position);

			View v;
			// Recycled rows are reused as is; every text field, status included, is set each time
			// so nothing from an earlier issue stays visible.
			if (convertView == null) {
				v = inflater.inflate(R.layout.subscriber_issuelist_item, null);
			} else {
				v = convertView;
			}

			// Display issue description
			TextView tv_description = (TextView) v
					.findViewById(R.id.list_item_title);
			TextView tv_issue_no = (TextView) v
					.findViewById(R.id.list_item_issue_no);

			tv_description.setText(issueData.getDescription());
			tv_issue_no.setText("Issue No. " + issueData.getId());

			TextView tv_status = (TextView) v.findViewById(R.id.list_item_status);
			// Display issue status
			if (issueData.getStatus().equals("Acknowledged")) {
				tv_status.setText("Acknowledged");
			} else {
				tv_status.setText("");
			}

			// Boxed as Long so the cast in the click listener of displayViews matches.
			v.setTag(Long.valueOf(issueData.getId()));

			return v;
		}
	}
}
