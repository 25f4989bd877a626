/*
 * Keeps geofences in an on-device SQLite table behind a lazily created singleton, turning each
 * TSGeofence into a row and back. Writes convert a geofence with toContentValues, replace any row
 * with the same identifier, then insert. Reads rebuild geofences from cursor rows with
 * readGeofence. Each read or write borrows the database from getDatabase, which reopens it when
 * needed, and locks on that database object. The shared errors list collects failure messages and
 * is emptied at the start of most calls, so it describes only the latest one.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.tslocationmanager.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static com.dorbefen.locationmanager.logger.TSLog.error;
import static com.dorbefen.locationmanager.logger.TSLog.logger;
import static com.dorbefen.locationmanager.logger.TSLog.ok;
import static com.dorbefen.locationmanager.logger.TSLog.warn;

public class GeofenceStore {
    /**
     * Mean Earth radius in kilometres, used to turn a search distance into an angle in radians.
     */
    private static long earthRadiusKm   = 6371L;

    /**
     * Volatile so a thread that sees a non-null value in getInstance also sees the finished
     * constructor's work.
     */
    private static volatile GeofenceStore instance;
    private SQLiteDatabase database;

    /**
     * Failure messages from the most recent clearing call; later calls empty this same list.
     */
    private List<String> errors = new ArrayList<String>();
    /**
     * Holds the application context passed in by createInstance, used to reach the shared database
     * helper.
     */
    private Context context;

    /**
     * Opens the database at once, so the first query does not pay the opening cost.
     */
    private GeofenceStore(Context context) {
        this.context = context;
        getDatabase();
    }

    /**
     * Convert degrees to radians
     *
     * @param deg Degree
     * @return radian
     */
    private static double toRadians(double deg) {
        // For example, 180 degrees gives PI and 90 degrees gives PI / 2.
        return deg * Math.PI / 180;
    }

    /**
     * Gets singleton instance.
     *
     * @param context the context
     * @return the instance
     */
    public static GeofenceStore getInstance(Context context) {
        // Skips locking on the common path; createInstance checks again under the class lock so
        // only one store is built.
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    private TSGeofence readGeofence(Cursor cursor) throws TSGeofence.Exception {
        // Flags are stored as integers; only the value 1 reads as true, and any other value reads
        // as false.
        boolean isNotifyOnEntry = cursor.getInt(cursor.getColumnIndex(Application.b(""))) == 1;
        boolean isNotifyOnExit  = cursor.getInt(cursor.getColumnIndex(Application.b(""))) == 1;
        boolean isNotifyOnDwell = cursor.getInt(cursor.getColumnIndex(Application.b(""))) == 1;

        // A TSGeofence.Exception from build propagates to the caller, which decides whether to
        // skip the row.
        return new TSGeofence.Builder()
                .setIdentifier(cursor.getString(cursor.getColumnIndex(Application.b(""))))
                .setRadius(cursor.getFloat(cursor.getColumnIndex(Application.b(""))))
                .setLatitude(cursor.getDouble(cursor.getColumnIndex(Application.b(""))))
                .setLongitude(cursor.getDouble(cursor.getColumnIndex(Application.b(""))))
                .setNotifyOnEntry(isNotifyOnEntry)
                .setNotifyOnExit(isNotifyOnExit)
                .setNotifyOnDwell(isNotifyOnDwell)
                .setLoiteringDelay(cursor.getInt(cursor.getColumnIndex(Application.b(""))))
                .setExtras(cursor.getString(cursor.getColumnIndex(Application.b(""))))
                .build();
    }

    private ContentValues toContentValues(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        JSONObject extras = geofence.getExtras();

        values.put(Application.b(""), geofence.getIdentifier());
        values.put(Application.b(""), geofence.getRadius());

        values.put(Application.b(""), geofence.getLatitude());
        // The sine and cosine of each coordinate are stored beside it, so the nearby search can
        // combine them with the centre's values by multiplying and adding alone.
        values.put(Application.b(""), Math.sin(toRadians(geofence.getLatitude())));
        values.put(Application.b(""), Math.cos(toRadians(geofence.getLatitude())));

        values.put(Application.b(""), geofence.getLongitude());
        values.put(Application.b(""), Math.sin(toRadians(geofence.getLongitude())));
        values.put(Application.b(""), Math.cos(toRadians(geofence.getLongitude())));

        values.put(Application.b(""), geofence.getNotifyOnEntry());
        values.put(Application.b(""), geofence.getNotifyOnExit());
        values.put(Application.b(""), geofence.getNotifyOnDwell());
        values.put(Application.b(""), geofence.getLoiteringDelay());

        // Missing extras are stored as SQL NULL and not as an empty JSON string.
        values.put(Application.b(""), (extras != null) ? extras.toString() : null);

        return values;
    }

    /**
     * Create instance of the class (singleton) if it does not exist already.
     * Also setup the required DatabaseHelper instance.
     *
     * @param context the context
     * @return the instance of this class
     */
    private synchronized static GeofenceStore createInstance(Context context) {
        if (instance == null) {
            // Uses the application context so the singleton holds no reference to a short-lived
            // activity context.
            instance = new GeofenceStore(context.getApplicationContext());
        }

        return instance;
    }
    private boolean exists(String identifier) {
        Cursor cursor = getDatabase().query(
                Application.b(""),
                new String[] { Application.b("") },
                Application.b(""),
                new String[] { identifier },
                null,
                null,
                null,
                Application.b("")
        );
        // A count above zero means at least one row already uses this identifier.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }
    private void clearErrors() {
        errors.clear();
    }
    /**
     * Gets databases instance.
     *
     * @return the database
     */
    private SQLiteDatabase getDatabase() {
        // Opens again if the database was never opened or has since been closed. If opening fails,
        // the error is logged and the field is returned as it stands, possibly null.
        if ((database == null) || !database.isOpen()) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                logger.debug(ok(Application.b("")));
            } catch (SQLiteCantOpenDatabaseException e) {
                logger.error(error(Application.b("")), e);
            }
        }
        return database;
    }

    public int insertAll(List<TSGeofence> geofences) {
        // Errors are cleared once for the whole batch, so the list ends up holding every failure
        // from this call.
        clearErrors();
        int recordsInserted = 0;
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            // All inserts share one transaction, and a failed geofence is recorded without
            // stopping the loop.
            db.beginTransaction();
            for (TSGeofence geofence : geofences) {
                try {
                    ContentValues values = toContentValues(geofence);
                    final String identifier = geofence.getIdentifier();

                    if (exists(identifier)) {
                        // removeGeofence clears the shared list, so errors from earlier geofences
                        // in this batch are copied first and put back in front afterwards.
                        List<String> earlierErrors = new ArrayList<String>(errors);
                        removeGeofence(identifier);
                        errors.addAll(0, earlierErrors);
                    }
                    // insertOrThrow returns the new row id, so only ids above zero add to the
                    // count.
                    if (db.insertOrThrow(Application.b(""), null, values) > 0) {
                        logger.info(ok(identifier));
                        ++recordsInserted;
                    }
                } catch (SQLiteException e) {
                    errors.add(e.getMessage());
                    logger.error(error(e.getMessage()), e);
                }
            }
            // The transaction is always marked successful, so rows inserted before a failed one
            // are still committed.
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return recordsInserted;
    }

    public List<String> getErrors() {
        // Returns the live list, which the next clearing call empties; copy it to keep the
        // messages.
        return errors;
    }

    /**
     * Queries the geofences within the given distance in metres of a point,
     * using the stored sines and cosines of their coordinates.
     */
    public List<TSGeofence> queryNearby(double metres, double centerLatitude, double centerLongitude, int limit) {
        List<TSGeofence> geofences = new ArrayList<TSGeofence>();
        SQLiteDatabase db = getDatabase();

        Double sinLatitude = Math.sin(toRadians(centerLatitude));
        Double cosLatitude = Math.cos(toRadians(centerLatitude));

        Double sinLongitude = Math.sin(toRadians(centerLongitude));
        Double cosLongitude = Math.cos(toRadians(centerLongitude));

        // The cosine of the angle the distance covers on the sphere. For 1000 metres the angle is
        // 1 / 6371, about 0.000157 radians, and its cosine is about 0.9999999877. Any smaller
        // angle has a larger cosine.
        Double threshold = Math.cos((metres / 1000) / earthRadiusKm);
        // The centre's sines and cosines and the limit go straight into the SQL text as numbers,
        // so no bind arguments are passed.
        String query =
                Application.b("") +
                sinLatitude +
                Application.b("") +
                cosLatitude +
                Application.b("") +
                cosLongitude +
                Application.b("") +
                sinLongitude +
                Application.b("") +
                Application.b("") +
                Application.b("") +
                threshold +
                Application.b("") +
                limit;

        synchronized (db) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    try {
                        // A row that fails to build is logged and skipped, so the list may be
                        // shorter than the number of matching rows.
                        geofences.add(readGeofence(cursor));
                    } catch (TSGeofence.Exception e) {
                        logger.error(error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return geofences;
    }

    public boolean insert(TSGeofence geofence) {
        clearErrors();
        SQLiteDatabase db = getDatabase();
        long recordsInserted = 0;

        synchronized (db) {
            try {
                ContentValues values = toContentValues(geofence);
                // The identifier is read back from the stored values, the same value that was put
                // under this key in toContentValues.
                final String identifier = values
                        .get(Application.b(""))
                        .toString();

                // Replacing an existing row keeps identifiers unique. removeGeofence also clears
                // errors, which is harmless here because this call cleared them already.
                if (exists(identifier)) {
                    removeGeofence(identifier);
                }
                recordsInserted = db.insertOrThrow(Application.b(""), null, values);
                logger.info(ok(Application.b("") + identifier));
            } catch (SQLiteException e) {
                errors.add(e.getMessage());
                logger.error(error(e.getMessage()), e);
            }
        }
        // True only when insertOrThrow returned a positive row id. If it threw, the count stays at
        // zero.
        return (recordsInserted > 0);
    }

    /**
     * Remove a geofence by its Identifier.
     *
     * @param identifier
     *            Identifier of the geofence to remove from database
     * @return true: the record was successfully removed; false: Error removing
     *         record
     */
    public boolean removeGeofence(String identifier) {
        clearErrors();
        SQLiteDatabase db = getDatabase();

        int rowsDeleted = 0;
        synchronized (db) {
            rowsDeleted = db.delete(Application.b(""), Application.b(""), new String[] { identifier });
            // Exactly one deleted row counts as success. Zero rows is a warning, and more than one
            // is an error even though those rows are gone too.
            if (rowsDeleted == 1) {
                logger.info(ok(identifier));
            } else if (rowsDeleted == 0) {
                errors.add(Application.b("") + identifier + Application.b(""));
                logger.warn(warn(Application.b("") + identifier));
            } else {
                errors.add(Application.b("") + identifier + Application.b(""));
                logger.error(error(Application.b("") + identifier));
            }

        }
        return rowsDeleted == 1;
    }

    public int count() {
        SQLiteDatabase db = getDatabase();
        String query = Application.b("");
        synchronized (db) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                // Reads the first column of the first result row as the count.
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * Get a geofence from database by its identifier.
     *
     * @param identifier
     *            Identifier
     * @return Geofence
     */
    public TSGeofence getGeofence(String identifier) {
        // Returns null when no row matches or the row cannot be built. Only the first matching row
        // is read.
        SQLiteDatabase db = getDatabase();
        TSGeofence geofence = null;

        synchronized (db) {
            Cursor cursor = null;
            try {
                cursor = db.query(Application.b(""),
                        null,
                        Application.b(""),
                        new String[] { identifier },
                        null,
                        null,
                        null,
                        Application.b("")
                );

                if (cursor.moveToFirst()) {
                    try {
                        geofence = readGeofence(cursor);
                    } catch (TSGeofence.Exception e) {
                        logger.error(error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return geofence;
    }

    public boolean removeAll() {
        clearErrors();

        SQLiteDatabase db = getDatabase();
        int rowsDeleted = 0;
        synchronized (db) {
            rowsDeleted = db.delete(Application.b(""), null, null);
            // Returns true for any non-negative delete count, including zero when the table was
            // already empty.
            if (rowsDeleted >= 0) {
                logger.info(Application.b(""));
            } else {
                errors.add(Application.b(""));
                logger.error(error(Application.b("")));
            }
        }
        return rowsDeleted >= 0;
    }

    /**
     * Get a list of all geofences from the database.
     *
     * @return List of Geofences
     */
    public List<TSGeofence> getAllGeofences() {
        clearErrors();
        List<TSGeofence> geofences = new ArrayList<TSGeofence>();

        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            Cursor cursor = null;

            try {
                // Reads every column of every row with no filter, order or limit. Rows that fail
                // to build are logged and left out.
                cursor = db.query(false, Application.b(""),
                        null, null, null, null, null, null, null);

                while (cursor.moveToNext()) {
                    try {
                        geofences.add(readGeofence(cursor));
                    } catch (TSGeofence.Exception e) {
                        logger.error(error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return geofences;
    }

    public List<String> getIdentifiers() {
        clearErrors();
        List<String> identifiers = new ArrayList<String>();
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            Cursor cursor = null;
            String sql = Application.b("");
            try {
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    // One identifier per result row, taken from the named column in cursor order.
                    identifiers.add(cursor.getString(cursor.getColumnIndex(Application.b(""))));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return identifiers;
    }
}
