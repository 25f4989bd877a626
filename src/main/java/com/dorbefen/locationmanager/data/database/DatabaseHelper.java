/*
 * Manages one SQLite database through Android's open-helper lifecycle, with a shared instance
 * handed out by getInstance. The platform calls onCreate for a new database, onUpgrade when the
 * stored version is below DATABASE_VERSION and onDowngrade when it is above, and each runs
 * statements produced by Application.b. Upgrades apply every later step in order, while downgrades
 * run version-specific statements and then rebuild through onCreate.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

public class DatabaseHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 4;

    public static final String TABLE_LOCATIONS = Application.b("");
    public static final String TABLE_GEOFENCES = Application.b("");

    private static final String CREATE_SQL = Application.b("");
    private static final String CREATE_SQL_EXTRA = Application.b("");
    private static final String DOWNGRADE_SQL = Application.b("");
    private static final String DOWNGRADE_SQL_EXTRA = Application.b("");
    private static final String DOWNGRADE_SQL_LAST = Application.b("");
    private static final String UPGRADE_FROM_V1_SQL = Application.b("");
    private static final String UPGRADE_FROM_V2_SQL = Application.b("");
    private static final String UPGRADE_FROM_V3_SQL = Application.b("");
    private static final String UPGRADE_FROM_V3_SQL_EXTRA = Application.b("");

    /**
     * getInstance checks this without a lock, and createInstance repeats the check under
     * synchronization so a thread that lost the race returns the existing helper.
     */
    private static DatabaseHelper instance = null;
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived singleton holds no reference to
            // the caller's own context.
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized DatabaseHelper createInstance(Context context) {
        if (DatabaseHelper.instance == null) {
            DatabaseHelper.instance = new DatabaseHelper(context.getApplicationContext());
        }
        return DatabaseHelper.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a helper.
     */
    private DatabaseHelper(Context context) {
        super(context, Application.b(""), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Application.b(""));
        db.execSQL(Application.b(""));

        TSLog.logger.debug(Application.b(""));
        TSLog.logger.debug(Application.b(""));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only targets 1 and 2 run extra statements. For example, going from 4 to 2 runs case 2's
        // single statement and then onCreate, and any other target goes straight to onCreate.
        switch(newVersion) {
            case 1:
                db.execSQL(Application.b(""));
                db.execSQL(Application.b(""));
                break;
            case 2:
                db.execSQL(Application.b(""));
        }
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(Application.b(""), Application.b("") +oldVersion+ Application.b("") + newVersion);

        // Each step falls through so that older versions receive every later migration.
        switch (oldVersion) {
            case 1:
                db.execSQL(Application.b(""));
            case 2:
                // A SQLiteException here is only logged, so the migration carries on to case 3
                // instead of aborting.
                try {
                    db.execSQL(Application.b(""));
                }catch (SQLiteException e) {
                    Log.i(Application.b(""), Application.b("") + e.getMessage());
                }

            case 3:
                db.execSQL(Application.b(""));

                try {
                    db.execSQL(Application.b(""));
                } catch (SQLiteException e) {
                    Log.i(Application.b(""), Application.b("") + e.getMessage());
                }
        }
    }
}
