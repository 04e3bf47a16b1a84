/*
 * Content provider over one SQLite file with four tables: workplaces, their locations, and two
 * issue tables that reference locations. A UriMatcher turns each URI into a code for either a
 * table's collection or one of its rows. Small switch helpers map that code to the table name,
 * projection map, default sort and id filter used by query, insert, bulkInsert, update and delete.
 * Writes notify observers when they changed rows, and query cursors register for the URI they were
 * read from, so readers learn of later writes. The helper turns on foreign keys when it opens the
 * database, so deleting a workplace or location cascades down.
 */
package com.syrelio.snap.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class SnapContentProvider extends ContentProvider
{
	private static final String TAG = "SnapDBHelper";

	public static final String AUTHORITY = "com.syrelio.snap.provider";

	/**
	 * Raising this makes onUpgrade drop every table and recreate it empty, losing all stored rows.
	 */
	private static final int DATABASE_VERSION = 10;

	private static final String DATABASE_NAME = "snapdatabase.db";
	/** Issue database starts here **/
    private static final String TABLE_ISSUE = "issue";
    /**
     * Each table gets a collection code and a row code for its "/#" URI; every switch below
     * handles them in pairs.
     */
    private static final int ISSUE = 1;
    private static final int ISSUE_ID = 2;
    
    private static final String TABLE_SUBSCRIBER_ISSUE = "subscriberIssue";
    private static final int SUBSCRIBER_ISSUE = 3;
    private static final int SUBSCRIBER_ISSUE_ID = 4;
    /** Issue database ends here **/

    private static final String TABLE_WORKPLACE = "workplace";
    private static final int WORKPLACE = 5;
    private static final int WORKPLACE_ID = 6;
    
    private static final String TABLE_LOCATION = "workplaceLocation";
    private static final int LOCATION = 7;
    private static final int LOCATION_ID = 8;

    /**
     * Unmatched URIs give NO_MATCH, which is -1; query rejects it directly and the other
     * operations fail in getTables.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * With a null projection, query() returns exactly the mapped columns.
     */
    private static HashMap<String, String> mIssueProjectionMap;
    /**
     * Like the issue map, each maps a column to itself; a column added to a table must be added
     * here as well, or queries with a null projection won't return it.
     */
    private static HashMap<String, String> mSubscriberIssueProjectionMap;
    private static HashMap<String, String> mWorkplaceProjectionMap;
    private static HashMap<String, String> mLocationProjectionMap;
    /**
     * Created in onCreate; each operation asks it for a database, and the file is opened on first
     * use.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase db;

    /**
     * SQL statement to create issue table.
     */
    private static final String TABLE_ISSUE_CREATE =
                "CREATE TABLE issue (_id INTEGER PRIMARY KEY,informant_id TEXT,category TEXT,description TEXT,photo_path TEXT,x REAL,y REAL,created_time INTEGER,status TEXT,location TEXT,location_id INTEGER, FOREIGN KEY (location_id) REFERENCES workplaceLocation (_id) ON DELETE CASCADE)";
    
    /**
     * Only location_id is a foreign key here; workplace_id is a plain number, so a workplace
     * delete reaches these rows only through its locations.
     */
    private static final String TABLE_SUBSCRIBER_ISSUE_CREATE =
            "CREATE TABLE subscriberIssue (_id INTEGER PRIMARY KEY,category TEXT,description TEXT,photo_path TEXT,thumbnail_url TEXT,created_time INTEGER,updated_time INTEGER,status TEXT,note_on_status TEXT,workplace_id INTEGER,location_id INTEGER, FOREIGN KEY (location_id) REFERENCES workplaceLocation (_id) ON DELETE CASCADE)";
    
    private static final String TABLE_WORKPLACE_CREATE =
            "CREATE TABLE workplace (_id INTEGER PRIMARY KEY,company TEXT,number TEXT,addresses TEXT,status TEXT)";

	/**
	 * Middle of the cascade chain: deleting a workplace deletes its locations, which in turn
	 * deletes the issues and subscriber issues that reference them.
	 */
	private static final String TABLE_LOCATION_CREATE =
	        "CREATE TABLE workplaceLocation (_id INTEGER PRIMARY KEY,address TEXT,workplace_id INTEGER,latitude REAL,longitude REAL, FOREIGN KEY (workplace_id) REFERENCES workplace (_id) ON DELETE CASCADE)";
    /**
     * Runs once when the class loads; "#" matches only a numeric segment, so issue/12 yields
     * ISSUE_ID while issue/abc matches nothing.
     */
    static
    {
        /*
         *URI matching table
         */
    	sUriMatcher.addURI(AUTHORITY, "issue", ISSUE);
        sUriMatcher.addURI(AUTHORITY, "issue/#", ISSUE_ID);
        sUriMatcher.addURI(AUTHORITY, "subscriberIssue", SUBSCRIBER_ISSUE);
        sUriMatcher.addURI(AUTHORITY, "subscriberIssue/#", SUBSCRIBER_ISSUE_ID);
        sUriMatcher.addURI(AUTHORITY, "workplace", WORKPLACE);
        sUriMatcher.addURI(AUTHORITY, "workplace/#", WORKPLACE_ID);
        sUriMatcher.addURI(AUTHORITY, "workplaceLocation", LOCATION);
        sUriMatcher.addURI(AUTHORITY, "workplaceLocation/#", LOCATION_ID);

        /*
        * Projection maps
        */
        mIssueProjectionMap = new HashMap<String, String>();
        mIssueProjectionMap.put("_id", "_id");
        mIssueProjectionMap.put("informant_id", "informant_id");
        mIssueProjectionMap.put("location_id", "location_id");
        mIssueProjectionMap.put("location", "location");
        mIssueProjectionMap.put("description", "description");
        mIssueProjectionMap.put("category", "category");
        mIssueProjectionMap.put("photo_path", "photo_path");
        mIssueProjectionMap.put("x", "x");
        mIssueProjectionMap.put("y", "y");
        mIssueProjectionMap.put("status", "status");
        mIssueProjectionMap.put("created_time", "created_time");

        mSubscriberIssueProjectionMap = new HashMap<String, String>();
        mSubscriberIssueProjectionMap.put("_id", "_id");
        mSubscriberIssueProjectionMap.put("location_id", "location_id");
        mSubscriberIssueProjectionMap.put("workplace_id", "workplace_id");
        mSubscriberIssueProjectionMap.put("description", "description");
        mSubscriberIssueProjectionMap.put("category", "category");
        mSubscriberIssueProjectionMap.put("photo_path", "photo_path");
        mSubscriberIssueProjectionMap.put("thumbnail_url", "thumbnail_url");
        mSubscriberIssueProjectionMap.put("status", "status");
        mSubscriberIssueProjectionMap.put("note_on_status", "note_on_status");
        mSubscriberIssueProjectionMap.put("created_time", "created_time");
        mSubscriberIssueProjectionMap.put("updated_time", "updated_time");

        mWorkplaceProjectionMap = new HashMap<String, String>();
        mWorkplaceProjectionMap.put("_id", "_id");
        mWorkplaceProjectionMap.put("number", "number");
        mWorkplaceProjectionMap.put("addresses", "addresses");
        mWorkplaceProjectionMap.put("status", "status");
        mWorkplaceProjectionMap.put("company", "company");

        mLocationProjectionMap = new HashMap<String, String>();
        mLocationProjectionMap.put("_id", "_id");
        mLocationProjectionMap.put("address", "address");
        mLocationProjectionMap.put("workplace_id", "workplace_id");
        mLocationProjectionMap.put("latitude", "latitude");
        mLocationProjectionMap.put("longitude", "longitude");
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Tables are created parent first: workplace, then the location table that references
			// it, then the two issue tables that reference locations.
			db.execSQL(TABLE_WORKPLACE_CREATE);
			db.execSQL(TABLE_LOCATION_CREATE);
			db.execSQL(TABLE_ISSUE_CREATE);
			db.execSQL(TABLE_SUBSCRIBER_ISSUE_CREATE);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
		    super.onOpen(db);
		    db.execSQL("PRAGMA foreign_keys=ON;");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Whatever the old and new versions are, every table is dropped and rebuilt empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ISSUE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBSCRIBER_ISSUE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORKPLACE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate()
	{
        // Only builds the helper; no database file is opened until the first read or write.
        mDbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    // An unknown URI gives -1 here, and getTables then throws IllegalArgumentException before
	    // any row is deleted.
	    int type = sUriMatcher.match(uri);
	    int count = 0;
	    // A "/#" URI narrows the selection to the id in the path. For collection URIs the caller's
	    // selection runs against the whole table, and a null selection deletes every row.
	    switch (sUriMatcher.match(uri))
	    {
		    case ISSUE_ID:
		    case SUBSCRIBER_ISSUE_ID:
		    case WORKPLACE_ID:
		    case LOCATION_ID:
		        selection = addIdSelection(selection, uri);
		        break;
	    }
	    count = db.delete(getTables(type), selection, selectionArgs);
	    if (count > 0) {
	    	// Observers are told only when rows actually went away; a delete that matches nothing
	    	// sends no change.
	    	getContext().getContentResolver().notifyChange(uri, null);
	    	// A workplace or location delete cascades to the tables below it: their cursors are told too.
	    	if (type == WORKPLACE || type == WORKPLACE_ID || type == LOCATION || type == LOCATION_ID) {
	    		for (String child : new String[] { TABLE_LOCATION, TABLE_ISSUE, TABLE_SUBSCRIBER_ISSUE }) {
	    			getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/" + child), null);
	    		}
	    	}
	    }
	    return count;
	}

	@Override
	public String getType(Uri uri)
	{
        String type = null;
        switch(sUriMatcher.match(uri))
        {
            case ISSUE:
                // Collection URIs get a dir type and row URIs an item type; the other tables build
                // the same form from the first path segment.
                type = "vnd.android.cursor.dir/vnd.mom.issue";
                break;
            case ISSUE_ID:
                type = "vnd.android.cursor.item/vnd.mom.issue";
                break;
            case SUBSCRIBER_ISSUE:
            case WORKPLACE:
            case LOCATION:
                type = "vnd.android.cursor.dir/vnd.mom." + uri.getPathSegments().get(0);
                break;
            case SUBSCRIBER_ISSUE_ID:
            case WORKPLACE_ID:
            case LOCATION_ID:
                // For example, workplace/3 gives vnd.android.cursor.item/vnd.mom.workplace.
                type = "vnd.android.cursor.item/vnd.mom." + uri.getPathSegments().get(0);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		Uri newUri = null;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int type = sUriMatcher.match(uri);
        // replace runs INSERT OR REPLACE, so a row whose _id already exists is removed and the new
        // values are stored in its place; it returns -1 on failure.
        long rowId = db.replace(getTables(type), null, initialValues);
        // On success the result is the given URI with the row id appended, so workplace with id 7
        // gives workplace/7; on failure null is returned and nothing is notified.
        if (rowId >= 0)
        {
            newUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
        }
        return newUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
            /* determine which table this operation should be applied to */
            int type = sUriMatcher.match(uri);
            // Works as an upsert keyed by _id. Each value set is formatted into "_id = <value>"
            // with %d, in ASCII digits whatever the phone's language.
            String tables = getTables(type);
            // Counts the value sets that were inserted or that updated at least one row.
            int rowsInserted = 0;
            String id_col_name;
            // Only collection URIs are accepted; a row URI such as issue/5 throws here.
            switch (type) {
            case ISSUE:
            case SUBSCRIBER_ISSUE:
                    id_col_name = "_id";
                    break;
            case WORKPLACE:
                    id_col_name = "_id";
                    break;
            case LOCATION:
                id_col_name = "_id";
                    break;
            default:
                    throw new IllegalArgumentException("Unhandled match: " + type);
            }
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            Cursor c = null;
            /*
             * Workflow:
             * 1. For each ContentValue, query database for existing row with same ID
             * 2. If exists (cursor has non-zero count), update
             * 3. If not exists, insert
             * 4. return update or insert result
             */

            db.beginTransaction();
            try
            {
                for (ContentValues cv: values)
                {
                    // A set with _id 42 gives "_id = 42"; a set with no _id makes getAsLong return
                    // null, %d prints null, and "_id = null" matches no row, so that set is
                    // inserted under a new id.
                    String id = String.format(Locale.US, "%s = %d", id_col_name, cv.getAsLong(id_col_name));
                    boolean result;
                    // Only the row count is needed, so just the id column is fetched.
                    c = db.query(tables, new String[] { id_col_name }, id, null, null, null, null);
                    if (c.getCount() == 0)
                    {
                        /* item does not exist in database. insert. */
                        result = (db.insert(tables, null, cv) >= 0);
                    }
                    else
                    {
                        /* item exists in database. update */
                        result = (db.update(tables, cv, id, null) > 0);
                    }
                    // An insert that returns -1 or an update that touches no row is not counted.
                    if (result) {
                        rowsInserted++;
                    }
                    c.close();
                }
                // Marked successful only after every set is handled; endTransaction then commits,
                // and otherwise rolls back the whole batch.
                db.setTransactionSuccessful();
            }
            catch (SQLException ex)
            {
                // An SQLException discards the whole batch, so 0 is returned even if earlier sets
                // had been counted.
                rowsInserted = 0;
            }
            finally
            {
                // the cursor of a row whose insert or update threw is still open
                if (c != null) {
                    c.close();
                }
                db.endTransaction();
            }
            // One notification covers the whole batch, on the collection URI the call was made
            // with.
            if (rowsInserted > 0) {
                /* only update if at least one record was changed */
                getContext().getContentResolver().notifyChange(getNotificationUri(type, uri), null);
            }
            return rowsInserted;
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int type = sUriMatcher.match(uri);
		// Unknown URIs are rejected before any builder work.
		if (type < 0) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTables(type));
		qb.setProjectionMap(getProjectionMap(type));
		// Row URIs add an _id filter; the builder ANDs it with the caller's selection.
		appendWhereClauses(qb, type, uri);

		String orderBy;
		// A null or empty sort order falls back to the table's default order.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = getSortOrder(type);
		}
		else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// The cursor watches the URI it was read from, so a write that notifies that URI reaches
		// the cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), getNotificationUri(type, uri));
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		 int type = sUriMatcher.match(uri);
		 int count = 0;
		 // As in delete, a "/#" URI restricts the update to one row.
		 switch (sUriMatcher.match(uri))
		 {
		    case ISSUE_ID:
		    case SUBSCRIBER_ISSUE_ID:
		    case WORKPLACE_ID:
		    case LOCATION_ID:
		        selection = addIdSelection(selection, uri);
		        break;
		 }
		 // Only the given URI is notified; unlike delete, no other table's URI is.
		 count = db.update(getTables(type), values, selection, selectionArgs);
		 if (count > 0) {
		 	getContext().getContentResolver().notifyChange(uri, null);
		 }
		 return count;
	}

	/**
	 * Each lookup below treats a collection code and its row code alike, and throws
	 * IllegalArgumentException for any other code.
	 */
	private static HashMap<String, String> getProjectionMap(int type)
	{
		HashMap<String, String> map;
		switch(type)
		{
        case ISSUE:
        case ISSUE_ID:
            map = mIssueProjectionMap;
            break;
        case SUBSCRIBER_ISSUE:
        case SUBSCRIBER_ISSUE_ID:
            map = mSubscriberIssueProjectionMap;
            break;
        case WORKPLACE:
        case WORKPLACE_ID:
            map = mWorkplaceProjectionMap;
            break;
        case LOCATION:
        case LOCATION_ID:
            map = mLocationProjectionMap;
            break;
        default:
            throw new IllegalArgumentException("Unhandled match: " + type);
        }
		return map;
	}

	/**
	 * The gate for unknown URIs in insert, bulkInsert, update and delete, which all call it before
	 * any rows are touched.
	 */
	private static String getTables(int type)
	{
		String tables;
		switch(type)
		{
        case ISSUE:
        case ISSUE_ID:
            tables = TABLE_ISSUE;
            break;
        case SUBSCRIBER_ISSUE:
        case SUBSCRIBER_ISSUE_ID:
            tables = TABLE_SUBSCRIBER_ISSUE;
            break;
        case WORKPLACE:
        case WORKPLACE_ID:
            tables = TABLE_WORKPLACE;
            break;
        case LOCATION:
        case LOCATION_ID:
        	tables = TABLE_LOCATION;
            break;
        default:
            throw new IllegalArgumentException("Unhandled match: " + type);
        }
		return tables;
	}

	private static String getSortOrder(int type)
	{
		String orderBy;
		switch(type)
		{
        case ISSUE:
        case ISSUE_ID:
        case SUBSCRIBER_ISSUE:
        case SUBSCRIBER_ISSUE_ID:
            orderBy = "created_time ASC";
            break;
        case WORKPLACE:
        case WORKPLACE_ID:
            // number is a TEXT column, so workplaces sort as strings: 10 comes before 9.
            orderBy = "number ASC";
            break;
        case LOCATION:
        case LOCATION_ID:
        	orderBy = "address ASC";
            break;
        default:
            throw new IllegalArgumentException("Unhandled match: " + type);
        }
		return orderBy;
	}

	private static void appendWhereClauses(SQLiteQueryBuilder qb, int type, Uri uri) {
		switch(type)
		{
        case ISSUE:
        case SUBSCRIBER_ISSUE:
        	break;
        case ISSUE_ID:
            // The matcher's "#" ensures segment 1 is digits, so it is concatenated directly;
            // issue/12 gives _id=12.
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            break;
        case SUBSCRIBER_ISSUE_ID:
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            break;
        case WORKPLACE_ID:
        	qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
        	break;
        case LOCATION_ID:
        	qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
        	break;
        case WORKPLACE:
            break;
        case LOCATION:
            break;
        default:
        }
	}

	/**
	 * Append the ID to a selection query. This selection is used to target
	 * a specific transaction.
	 */
	private static String addIdSelection(String selection, Uri uri) {
	    // For workplace/3 with selection status=? the result is (_id=3)AND(status=?); the
	    // parentheses stop an OR in the caller's selection from reaching rows other than that one.
	    StringBuilder sb = new StringBuilder();
	    /* Append the keyrow value as the WHERE param */
	    sb.append("(")
	      .append("_id")
	      .append("=")
	      .append(uri.getLastPathSegment())
	      .append(")");
	    // A null or empty selection leaves just the id test.
	    if (!TextUtils.isEmpty(selection)) {
	        /* append original selection if it exists */
	        sb.append("AND(")
	          .append(selection)
	          .append(")");
	    }
	    return sb.toString();
	}

	/**
	 * Every known code maps to the URI it came with, so cursors register on the same URI that
	 * writes notify; an unknown code throws.
	 */
	private static Uri getNotificationUri(int type, Uri srcUri) {
		Uri dstUri;
		switch (type) {
		case ISSUE:
		case ISSUE_ID:
		case SUBSCRIBER_ISSUE:
		case SUBSCRIBER_ISSUE_ID:
		case WORKPLACE:
		case WORKPLACE_ID:
		case LOCATION:
		case LOCATION_ID:
			dstUri = srcUri;
			break;
		default:
			throw new IllegalArgumentException("Unhandled match: " + type);
		}
		return dstUri;
	}
}
