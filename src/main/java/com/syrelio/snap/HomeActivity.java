/*
 * Home screen that starts a location lookup, a cache-cleaning service and a check of the server's
 * workspace configuration for a newer app version, then sends taps to reporting, the
 * submitted-issues list or workplace notifications. Reporting state lives in the default shared
 * preferences: a nonzero "created" time marks an unfinished issue, so the user may either start
 * over or resume at the saved "report_step". Starting over clears the current issue data and
 * fetches categories, falling back to the cached list when the request fails. The first category
 * becomes the default, the step count is stored, and the first reporting screen opens. The
 * progress dialog field is shared by the category task and onStop.
 */
package com.syrelio.snap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.syrelio.snap.helper.HttpHelper;
import com.syrelio.snap.helper.MapHelper;
import com.syrelio.snap.helper.PreferenceUtils;
import com.syrelio.snap.helper.UiUtils;
import com.syrelio.snap.helper.Utils;
import com.syrelio.snap.map.MyLocation;
import com.syrelio.snap.service.CacheCleaningService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home page activity which provide all nav links for user to choose which
 * issue to submit or view submitted issues
 * 
 */
public class HomeActivity extends SnapBaseActivity {

  private static final String TAG = HomeActivity.class.getSimpleName();

  private ImageView iv_report, iv_myissues, iv_myworkplace;

  /**
   * Progress dialog for the category fetch; a new one is created in each
   * GetCategoriesAsyncTask.onPreExecute and it is dismissed when that task finishes or when the
   * activity stops.
   */
  private ProgressDialog pd;

  /**
   * Assigned in onCreate after the click listeners are set; that is fine because the listeners
   * read it only when tapped, which happens after onCreate returns.
   */
  SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MyLocation myLocation = new MyLocation();
    myLocation.getLocation(this, MapHelper.currentLocation);
    // Must run before onResume, which toggles iv_myworkplace found here.
    setButtonClickListner();
    prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);

    // clean cache
    startService(new Intent(HomeActivity.this, CacheCleaningService.class));
    // Runs on every creation of the screen, so the version check repeats each time the home screen
    // is rebuilt.
    new GetWorkspaceConfigurationAsyncTask().execute();
  }

  @Override
  protected void onResume() {
    super.onResume();
    ((SnapApplication) getApplication()).isTrial = false;
    // The workplace entry needs both a nonzero subscriber id and a non-empty session token; for
    // example id 42 with an empty token still hides it. Checking on each resume picks up logins or
    // logouts done on other screens.
    if (prefs.getLong("subscriber_id", 0) != 0
        && prefs.getString("session_token", "").length() > 0) {
      iv_myworkplace.setVisibility(View.VISIBLE);
    } else {
      iv_myworkplace.setVisibility(View.GONE);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // pd stays null until the first category fetch; dismissing here stops a dialog from outliving
    // the stopped activity while a fetch is in flight.
    if (pd != null) {
      pd.dismiss();
    }
  }

  @Override
  public void setActivityInfo() {
    activity_id = HOME_ACTIVITY;

  }

  private void setButtonClickListner() {

    // retrieve all the image view
    iv_report = (ImageView) findViewById(R.id.iv_report);
    iv_myissues = (ImageView) findViewById(R.id.iv_myissues);
    iv_myworkplace = (ImageView) findViewById(R.id.iv_my_workplaces);

    // init click listener of report an issue
    iv_report.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // "created" is written when a new issue is started, so 0 means nothing is pending and the
        // choice dialog is skipped.
        long reported_time = prefs.getLong("created", 0);
        if (reported_time == 0) {
          startNewIssue();
        } else {
          askReportingOption();
        }
      }
    });

    // init click listener of view submitted issue
    iv_myissues.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(HomeActivity.this, MyIssuesActivity.class);
        startActivity(intent);
      }
    });

    // init click listener of my workplaces
    iv_myworkplace.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(HomeActivity.this, SubscriberNotificationsListActivity.class);
        startActivity(intent);
      }
    });
  }

  /**
   * Tell reporting tasks the number of compulsory steps, so the progress bar
   * will show correct number of steps
   */
  private void updateTotalActivitySteps() {
    // Example: with no saved "name" (the login step is needed) and 3 categories (the category step
    // is needed), the total is MIN_STEPS + 2; with a saved name and a single category it stays
    // MIN_STEPS.
    int totalSteps = ReportActivity.MIN_STEPS;
    if (prefs.getString("name", null) == null) {
      totalSteps++;
    }
    if (prefs.getInt("category_count", 0) > 1) {
      totalSteps++;
    }
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("total_report_steps", totalSteps);
    // commit writes synchronously, so the reporting screens opened right after this read the new
    // total.
    editor.commit();
  }

  private void startActivityOfNewIssue() {
    Intent intent;
    // A user with no saved name must pass the login screen first; otherwise reporting begins at
    // the photo step.
    if (prefs.getString("name", null) == null) {
      intent = new Intent(HomeActivity.this, ReportLoginActivity.class);
    } else {
      intent = new Intent(HomeActivity.this, ReportPhotoActivity.class);
    }
    startActivity(intent);
  }

  private void askReportingOption() {
    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
    // Row order comes from options: index 0 starts a new issue and any other index continues the
    // saved one.
    ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, R.layout.category_item, options);
    builder.setTitle("Reporting").setAdapter(mAdapter, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
          startNewIssue();
        } else {
          continueOldIssue();
        }
      }
    });
    builder.show();
  }

  private void startNewIssue() {
    // The old issue data is cleared before the asynchronous fetch, so a failed fetch still leaves
    // no draft behind.
    PreferenceUtils.deleteCurrentIssueData(this);
    new GetCategoriesAsyncTask().execute();
  }

  /**
   * Continue the issue which did not submit yet.
   */
  private void continueOldIssue() {
    if (prefs.contains("report_step")) {
      Log.d("snap", "report");
    }
    // A missing step, or a value that matches no case below, falls back to the login screen.
    int current_step = prefs.getInt("report_step", REPORT_LOGIN_ACTIVITY);

    Intent intent;
    switch (current_step) {
    case REPORT_LOGIN_ACTIVITY:
      intent = new Intent(HomeActivity.this, ReportLoginActivity.class);
      break;

    case REPORT_PHOTO_ACTIVITY:
      intent = new Intent(HomeActivity.this, ReportPhotoActivity.class);
      break;

    case REPORT_CATEGORY_ACTIVITY:
      intent = new Intent(HomeActivity.this, ReportCategoryActivity.class);
      break;

    case REPORT_LOCATION_ACTIVITY:
      intent = new Intent(HomeActivity.this, ReportLocationActivity.class);
      break;

    case REPORT_DESCRIPTION_ACTIVITY:
      intent = new Intent(HomeActivity.this, ReportDescriptionActivity.class);
      break;

    case REPORT_SUBMIT_ACTIVITY:
      intent = new Intent(HomeActivity.this, ReportSubmitActivity.class);
      break;

    default:
      intent = new Intent(HomeActivity.this, ReportLoginActivity.class);
      break;
    }

    // start activity
    startActivity(intent);
  }

  /**
   * Async task to get workspace config
   */
  private class GetWorkspaceConfigurationAsyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Expected response shape: an object with "UpdateMessage" and an "Android" object that holds
     * "CurrentVersion".
     */
    static final String ANDROID_JSON = "Android";
    static final String CURRENT_VERSION_JSON = "CurrentVersion";
    static final String UPDATE_MESSAGE_JSON = "UpdateMessage";

    String response;
    String errorMsg;

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        String request_url = HttpHelper.GET_WORKSPACE_CONFIGURATION;
        // Any failure of the request returns false with a no-connection message for onPostExecute.
        response = HttpHelper.sendRequestUsingGet(request_url, null);
      } catch (Exception e) {
        errorMsg = getString(R.string.no_active_internet_connection);
        return false;
      }
      return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      if (result) {
        try {
          JSONObject configJson = new JSONObject(response);
          String updateMessage = configJson.getString(UPDATE_MESSAGE_JSON);
          // getString and getInt throw when a key is missing, which sends control to the outer
          // catch below.
          int currentVersion = configJson.getJSONObject(ANDROID_JSON).getInt(CURRENT_VERSION_JSON);
          // check with current version of app
          PackageInfo pInfo;
          try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo != null) {
              int oldVersion = pInfo.versionCode;

              // Example: server version 12 against installed versionCode 10 shows the dialog; 10
              // or lower shows nothing.
              if (currentVersion > oldVersion) {
                showAppUpdateDlg(updateMessage);
              }
            }
          } catch (PackageManager.NameNotFoundException ex) {
            UiUtils.makeAppToast(HomeActivity.this, "Package not found");
          }
        } catch (Exception e) {
          // Reached on malformed or unexpected JSON; an empty body is reported as no connection,
          // otherwise the raw response text is shown as the toast.
          if (TextUtils.isEmpty(response)) {
            Toast toast = Toast.makeText(HomeActivity.this,
                getString(R.string.no_active_internet_connection), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 120);
            toast.show();
          } else {
            UiUtils.makeAppToast(HomeActivity.this, response);
          }
        }
      } else {
        if (!TextUtils.isEmpty(errorMsg)) {
          UiUtils.makeAppToast(HomeActivity.this, errorMsg);
        }
      }
    }
  }

  /**
   * AsyncTask to call GetCategories service
   */
  private class GetCategoriesAsyncTask extends AsyncTask<Void, Void, Boolean> {
    String response;

    static final String CATEGORY_NAME_JSON = "Name";
    static final String ID_JSON = "Id";

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // A new dialog replaces any earlier one on each fetch.
      pd = new ProgressDialog(HomeActivity.this);
      pd.setMessage(getString(R.string.progress_dialog_message));
      pd.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        String request_url = HttpHelper.GET_CATEGORIES_REQUEST;
        response = HttpHelper.sendRequestUsingGet(request_url, null);
      } catch (Exception e) {
        /**
         * Error happens here means current there is no active internet
         * connection -> use old category data Come here also means currently
         * the server is not available -> use old category data
         */
        response = prefs.getString("category_list", "[]");
      }
      // Always true, even after the fallback, because the cached list (or "[]" when nothing was
      // ever cached) is still usable.
      return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      if (pd != null) {
        pd.dismiss();
      }
      if (result) {
        SharedPreferences.Editor editor = prefs.edit();
        // store the category list
        editor.putString("category_list", response);
        try {
          JSONArray categories_array = new JSONArray(response);
          int category_count = categories_array.length();
          // An empty array, such as the "[]" default on a first offline start, starts nothing and
          // shows the no-connection toast.
          if (category_count > 0) {
            // The first category becomes the default; optString yields an empty string when a key
            // is absent.
            JSONObject category_object = categories_array.getJSONObject(0);
            // number of categories
            editor.putInt("category_count", category_count);

            // category Id and category name
            editor.putString("category_id", category_object.optString(ID_JSON));
            editor.putString("category", category_object.optString(CATEGORY_NAME_JSON));
            /**
             * Set the default category id, category name, update total steps and
             * base on name select the corresponding activity.
             */
            editor.commit();
            // Runs after the commit above because it reads "category_count" and "name" back from
            // prefs.
            updateTotalActivitySteps();
            startActivityOfNewIssue();
            // store created time to display time in myIssues
            long reported_time = Utils.getCurrentTimeMillis();
            // Reuses the same editor; written after the reporting screen is launched, and it is
            // what later marks this issue as unfinished.
            editor.putLong("created", reported_time);
            editor.commit();
          } else {
            // no categories available: tell the user
            Toast toast = Toast.makeText(HomeActivity.this,
                getString(R.string.no_active_internet_connection), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 120);
            toast.show();
          }
        } catch (Exception e) {
          Toast toast = Toast.makeText(HomeActivity.this,
              getString(R.string.no_active_internet_connection), Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 120);
          toast.show();
        }
      }
    }
  }

  /**
   * When there is new version. Ask user to update new version.
   * 
   */
  public void showAppUpdateDlg(String message) {
    // Make actual AlertDialog with builder and set pop-up message.
    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);

    // Not cancelable, so the user must choose Update or Cancel to close it.
    builder.setTitle("New Version Available").setMessage(message).setCancelable(false)
        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            // A VIEW intent for the app's store listing, handled by whichever installed app can
            // open that link.
            Intent viewIntent = new Intent("android.intent.action.VIEW",
                Uri.parse("https://play.google.com/store/apps/details?id=com.syrelio.snap"));
            startActivity(viewIntent);
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });
    AlertDialog alertDlg = builder.create();
    alertDlg.show();
  }

  /**
   * Index order is relied on by askReportingOption: 0 means new, any other index means continue.
   */
  final private static String[] options = { "Report a new issue", "Continue the last issue" };
}
