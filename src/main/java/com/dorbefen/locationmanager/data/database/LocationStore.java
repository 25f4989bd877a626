/*
 * Reads and writes the stored locations in a SQLite table through one instance on the application
 * context, asking DatabaseHelper for the writable database on each call. persist adds one row
 * holding a location's JSON, and getAll reads the rows in rowid order into LocationModels. remove
 * deletes the rows of given models by id, so a sync can read a batch and later delete just that
 * batch.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static com.dorbefen.locationmanager.logger.TSLog.error;
import static com.dorbefen.locationmanager.logger.TSLog.logger;

/**
 * The stored locations, in {@link DatabaseHelper#TABLE_LOCATIONS}: one row of JSON each.
 */
public class LocationStore {
    /**
     * SQLite's built-in row key; getAll orders by it and remove deletes by it.
     */
    private static final String COLUMN_ID = "rowid";
    private static final String COLUMN_DATA = "data";

    private static LocationStore instance;

    private final Context context;

    private LocationStore(Context context) {
        this.context = context;
    }

    public static synchronized LocationStore getInstance(Context context) {
        if (instance == null) {
            instance = new LocationStore(context.getApplicationContext());
        }
        return instance;
    }

    private SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * @return true when the location was stored
     */
    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA, location.toJson().toString());
        try {
            // insertOrThrow returns the new row id or throws, so a failed insert is logged and
            // reported as false rather than thrown.
            return getDatabase().insertOrThrow(DatabaseHelper.TABLE_LOCATIONS, null, values) > 0;
        } catch (SQLiteException e) {
            logger.error(error(e.getMessage()), e);
            return false;
        }
    }

    public List<LocationModel> getAll() {
        List<LocationModel> locations = new ArrayList<LocationModel>();
        Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_LOCATIONS,
                new String[] { COLUMN_ID, COLUMN_DATA }, null, null, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                try {
                    // A row whose data is not valid JSON is logged and skipped, so the list can be
                    // shorter than the table and that row is never removed by a sync.
                    locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    logger.error(error(e.getMessage()));
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return locations;
    }

    public void remove(List<LocationModel> locations) {
        SQLiteDatabase db = getDatabase();
        // One transaction: every delete is committed together, or, if one throws before
        // setTransactionSuccessful, endTransaction rolls them all back; ids no longer in the table
        // delete nothing.
        db.beginTransaction();
        try {
            for (LocationModel location : locations) {
                db.delete(DatabaseHelper.TABLE_LOCATIONS, COLUMN_ID + " = ?", new String[] { String.valueOf(location.getId()) });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
