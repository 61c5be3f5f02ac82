/*
 * Serves the alarms SQLite table as a content provider. UriMatcher splits URLs into the whole
 * table and one row by numeric id, and query, update, insert and delete act on that split. The
 * database opens lazily through DatabaseHelper, which creates the table and, on a version change,
 * carries the existing rows across through DatabaseAssistant. Every write notifies the
 * ContentResolver on the URL it touched, and query cursors register for those notifications so
 * views reading them can refresh.
 */
package com.av.mac;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.av.mac.sdcard.DatabaseAssistant;

/**
 * The alarm store: table "alarms" in alarms.db, at content://com.av.mac/alarm and
 * content://com.av.mac/alarm/ID.
 */
public class AlarmProvider extends ContentProvider {
    private SQLiteOpenHelper mOpenHelper;

    private static final int ALARMS = 1;
    private static final int ALARMS_ID = 2;
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURLMatcher.addURI("com.av.mac", "alarm", ALARMS);
        // # matches only digits, so the id segment used in the SQL below is always a number.
        sURLMatcher.addURI("com.av.mac", "alarm/#", ALARMS_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "alarms.db";
        /** Version 5 added alarmvol and skipnext, the last two columns. */
        private static final int DATABASE_VERSION = 5;
        /**
         * Kept for DatabaseAssistant, which the upgrade path needs.
         */
        private final Context mContext;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The two defaults give rows inserted without alarmvol or skipnext a volume of 10 and
            // no skip.
            db.execSQL("CREATE TABLE alarms (" +
                       "_id INTEGER PRIMARY KEY," +
                       "hour INTEGER, " +
                       "minutes INTEGER, " +
                       "daysofweek INTEGER, " +
                       "alarmtime INTEGER, " +
                       "enabled INTEGER, " +
                       "vibrate INTEGER, " +
                       "message TEXT, " +
                       "alert TEXT, " +
                       "scount INTEGER, " +
                       "timeout INTEGER, " +
                       "ringmusic INTEGER, " +
                       "musicmode INTEGER, " +
                       "musicartist TEXT, " +
                       "musicalbum TEXT, " +
                       "musicsong TEXT, " +
                       "mathlvl INTEGER, " +
                       "mathcount INTEGER, " +
                       "silent INTEGER, " +
                       "snoozelength INTEGER, " +
                       "alarmvol INTEGER DEFAULT 10, " +
                       "skipnext INTEGER DEFAULT 0);");
        }

        /**
         * Keeps the user's alarms: they are exported to the upgrade backup, the table is made
         * anew, and the rows come back (older rows padded by the import).
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            Log.v("Upgrading alarms database from version " + oldVersion + " to " + currentVersion);
            DatabaseAssistant da = new DatabaseAssistant(mContext, db);
            da.createDB(true);
            da.exportData();
            // The drop must follow exportData, or the rows are gone before they are saved;
            // importData runs only after onCreate has rebuilt the table in its new form.
            db.execSQL("DROP TABLE IF EXISTS alarms");
            onCreate(db);
            da.importData(true);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        // Returning true reports a successful load; the database is not opened until the first
        // call below.
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
            String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("alarms");
        switch (sURLMatcher.match(url)) {
            case ALARMS:
                break;
            case ALARMS_ID:
                // Restricts the query to the row id from the path; SQLiteQueryBuilder ANDs any
                // caller selection with it.
                qb.appendWhere("_id=");
                qb.appendWhere(url.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor ret = qb.query(db, projectionIn, selection, selectionArgs, null, null, sort);
        if (ret != null) {
            // Lets the cursor hear of changes, since every write here calls notifyChange.
            ret.setNotificationUri(getContext().getContentResolver(), url);
        }
        return ret;
    }

    @Override
    public String getType(Uri url) {
        switch (sURLMatcher.match(url)) {
            case ALARMS:
                return "vnd.android.cursor.dir/alarms";
            case ALARMS_ID:
                return "vnd.android.cursor.item/alarms";
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        // Only single rows can be updated; where and whereArgs are ignored, and the id from the
        // path is bound as an argument.
        if (sURLMatcher.match(url) != ALARMS_ID) {
            throw new UnsupportedOperationException("Cannot update URL: " + url);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update("alarms", values, "_id=?",
                new String[] { url.getPathSegments().get(1) });
        // Notifies even when no row matched.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        if (sURLMatcher.match(url) != ALARMS) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // MESSAGE is the null-column hack, so empty ContentValues still create a row, with message
        // NULL.
        long rowId = db.insert("alarms", Alarm.Columns.MESSAGE, initialValues);
        // insert returns -1 on failure, which becomes an exception here.
        if (rowId < 0) {
            throw new android.database.SQLException("Failed to insert row into " + url);
        }
        Uri newUrl = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(newUrl, null);
        return newUrl;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sURLMatcher.match(url)) {
            case ALARMS:
                // The whole-table URL deletes by the caller's where; a null where removes every
                // row.
                count = db.delete("alarms", where, whereArgs);
                break;
            case ALARMS_ID:
                // The id form ignores where and whereArgs.
                count = db.delete("alarms", "_id=?", new String[] { url.getPathSegments().get(1) });
                break;
            default:
                throw new IllegalArgumentException("Cannot delete from URL: " + url);
        }
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }
}
