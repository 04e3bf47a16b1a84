/*
 * Lists submitted issues from the Issue content provider through a CursorLoader, above which an
 * optional panel shows the unfinished issue recorded in the default shared preferences. While the
 * screen is visible it binds through SnapServiceConnection and passes a Messenger wrapping its
 * Handler to getStatus; an UPDATE_DONE reply hides the loading bar. Header order matters:
 * initializeViews adds the footer and the unfinished-issue panel, then displaySubmittedIssue adds
 * the submitted bar and sets the adapter after them. Tapping the panel resumes at the saved report
 * step; tapping a row opens that issue's details.
 */
package com.syrelio.snap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.snap.adapter.SubmittedIssueAdapter;
import com.syrelio.snap.datatype.Issue;
import com.syrelio.snap.service.SnapService;
import com.syrelio.snap.service.SnapServiceConnection;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * View list of submitted issues. User can view details and status of submtted
 * issues
 * 
 */
public class MyIssuesActivity extends SnapBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback {
    private final static String TAG = MyIssuesActivity.class.getSimpleName();
    /**
     * Loader id matched in onCreateLoader and onLoadFinished.
     */
    private final static int LOADER_ISSUE = 1;
    /**
     * First column of SubmittedIssueAdapter.PROJECTION, read from the tapped row and sent as the
     * "_id" extra.
     */
    private static final int COL_ID = 0;

    // list view display the submitted issue
    private ListView mListView;

    // adapter link to the db
    private SubmittedIssueAdapter mAdapter;

    // handler receiving status messages from the service
    private Handler mHandler;

    // view incomplete north panel
    private View incompletePanel;

    // incomplete issue values
    private TextView tv_created_time_incomplete, tv_title_incomplete;

    private ImageView iv_resubmit;

    private SnapServiceConnection sConnection;

    SharedPreferences prefs;

    @Override
    public void setActivityInfo() {
        activity_id = MY_ISSUE_ACTIVITY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(MyIssuesActivity.this);
        initializeViews();

        // init adapter, cursor and set them to listview
        setIssueClickListener();
        displaySubmittedIssue();

        // handler to hide the loading bar when the service reports back
        mHandler = new Handler(this);
        sConnection = new SnapServiceConnection() {
            @Override
            protected void onConnectionEstablished() {
                // Runs once the service is bound; the Messenger lets the service answer on
                // mHandler, which calls handleMessage on this activity.
                getInterface().getStatus(new Messenger(mHandler));
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        displayIncompleteIssue();
        // Binding here and unbinding in onPause means status is requested only while the screen is
        // in front, once per resume.
        sConnection.connectService(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sConnection.disconnectService(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        // Only UPDATE_DONE is handled: it hides the loading bar. Other messages return false.
        if (msg.what == SnapService.UPDATE_DONE) {
            findViewById(R.id.pb_loading).setVisibility(View.GONE);
            handled = true;
        }
        return handled;
    }

    private void initializeViews() {
        // init list view
        mListView = (ListView) findViewById(R.id.lv_submitted_issues);

        // init footer
        View footer = getLayoutInflater().inflate(R.layout.submitted_issue_footer, null);
        // Footers and headers are added before setAdapter in displaySubmittedIssue.
        mListView.addFooterView(footer);

        // init headers
        incompletePanel = getLayoutInflater().inflate(R.layout.incomplete_issue, null);
        // First header, so it sits above the submitted bar added later.
        mListView.addHeaderView(incompletePanel);

        // incomplete issue fields initialize
        tv_title_incomplete = (TextView) incompletePanel.findViewById(R.id.tv_title_incomplete);
        tv_created_time_incomplete = (TextView) incompletePanel.findViewById(R.id.tv_created_time_incomplete);
        iv_resubmit = (ImageView) incompletePanel.findViewById(R.id.iv_resubmit);
    }

    private void setIssueClickListener() {
        incompletePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueOldIssue();
            }
        });
    }

    private void displayIncompleteIssue() {
        // a created time of 0 means there is no incomplete issue
        Long created_time = prefs.getLong("created", 0);
        if(created_time == 0) {
            // After removal only the submitted bar remains, leaving the header count at 1.
            mListView.removeHeaderView(incompletePanel);
        } else {
            if (mListView.getHeaderViewsCount() < 2) {
                // removed on an earlier resume: put the panel back above the submitted bar
                View submitted_bar = mListView.getAdapter().getView(0, null, mListView);
                mListView.removeHeaderView(submitted_bar);
                mListView.addHeaderView(incompletePanel);
                mListView.addHeaderView(submitted_bar);
            }
            String description = prefs.getString("description", null);
            // An absent or empty description shows "--" instead of a blank title.
            if (description == null || description.length() == 0) {
                tv_title_incomplete.setText("--");
            } else {
                tv_title_incomplete.setText(description);
            }

            // set created time
            Date submit_date = new Date(created_time);
            // SimpleDateFormat with no pattern uses the default locale's short date and time
            // format.
            tv_created_time_incomplete.setText(new SimpleDateFormat().format(submit_date));
        }
    }

    private void displaySubmittedIssue() {
        // init submitted issues header
        ImageView iv_submitted_header = new ImageView(this);
        iv_submitted_header.setImageResource(R.drawable.bar_submitted_issue);
        iv_submitted_header.setAdjustViewBounds(true);
        // Second header, so it appears below the unfinished-issue panel.
        mListView.addHeaderView(iv_submitted_header);

        // init adapter
        mAdapter = new SubmittedIssueAdapter(this, null, R.layout.submitted_issue_row);
        mListView.setAdapter(mAdapter);
        // load submitted issue from database to listview
        getSupportLoaderManager().initLoader(LOADER_ISSUE, null, this);

        // list view click listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Intent intent = new Intent(MyIssuesActivity.this, ViewSubmittedIssueActivity.class);
                // pos counts header rows; headers and the footer were added without data, so they
                // return null and are ignored here, while a data row returns the adapter's cursor
                // moved to that row.
                Cursor c = (Cursor) arg0.getItemAtPosition(pos);
                if (c != null) {
                    intent.putExtra("_id", c.getString(COL_ID));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Continue the issue which did not submit yet.
     */
    private void continueOldIssue() {
        // Same mapping as on the home screen; with no saved step the login screen opens.
        int current_step = prefs.getInt("report_step", REPORT_LOGIN_ACTIVITY);
        Intent intent;
        switch (current_step) {
        case REPORT_LOGIN_ACTIVITY:
            intent = new Intent(MyIssuesActivity.this, ReportLoginActivity.class);
            break;

        case REPORT_PHOTO_ACTIVITY:
            intent = new Intent(MyIssuesActivity.this, ReportPhotoActivity.class);
            break;
            
        case REPORT_CATEGORY_ACTIVITY:
            intent = new Intent(MyIssuesActivity.this, ReportCategoryActivity.class);
            break;
            
        case REPORT_LOCATION_ACTIVITY:
            intent = new Intent(MyIssuesActivity.this, ReportLocationActivity.class);
            break;
            
        case REPORT_DESCRIPTION_ACTIVITY:
            intent = new Intent(MyIssuesActivity.this, ReportDescriptionActivity.class);
            break;
            
        case REPORT_SUBMIT_ACTIVITY:
            intent = new Intent(MyIssuesActivity.this, ReportSubmitActivity.class);
            break;
            
        default:
            intent = new Intent(MyIssuesActivity.this, ReportLoginActivity.class);
            break;
        }
        // start activity
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
        case LOADER_ISSUE:
            // Loads every issue row, oldest first by created_time.
            loader = new CursorLoader(this, Issue.CONTENT_URI, SubmittedIssueAdapter.PROJECTION, null, null,
                    "created_time ASC");
            break;

        default:
            break;
        }

        // Any id other than LOADER_ISSUE returns null.
        return loader;
    }

    /**
     * Update data of listview when loading cursor finish
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
        case LOADER_ISSUE:
            // The cursor swapped out is not closed here because the loader closes the cursors it
            // delivered.
            mAdapter.swapCursor(cursor);
            break;

        default:
            break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Method to get status from the server.
     */
    private void getStatusOfIssues() {
        // Starts SnapService by intent, apart from the bind and unbind done in onResume and
        // onPause.
        Intent intent = new Intent(this, SnapService.class);
        startService(intent);
    }

}
