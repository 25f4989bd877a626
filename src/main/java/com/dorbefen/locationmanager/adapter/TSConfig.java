package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location manager's settings, one instance per app, kept in SharedPreferences.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PLUGIN_PREFIX = "plugin.";

    private static TSConfig instance;

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Built from the application context. The first caller's context is the one kept.
     */
    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    public float getOdometer() {
        return prefs.getFloat("odometer", 0f);
    }

    public boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    /**
     * @return the most locations to keep; -1: no limit, 0: persist none
     */
    public int getMaxRecordsToPersist() {
        return prefs.getInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        return prefs.getInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return prefs.getBoolean("persist", true);
    }

    public boolean getAutoSync() {
        return prefs.getBoolean("autoSync", true);
    }

    /**
     * Where {@link BackgroundGeolocation#sync} posts the stored locations; null when none is set.
     */
    public String getUrl() {
        return prefs.getString("url", null);
    }

    /**
     * @return the JSON params sent with each sync
     */
    public JSONObject getParams() {
        // A stored string that is not a JSON object gives an empty object rather than an
        // exception. With nothing stored, the result is also empty.
        try {
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean shouldPersist(TSLocation location) {
        // False for a null location, when persist is off, or when the limit is 0. The default of
        // -1 lets locations through.
        return location != null && getPersist() && getMaxRecordsToPersist() != 0;
    }

    public void setPluginForEvent(int plugin, String event) {
        // Stored under "plugin." + event, so each event keeps a single value and a later call
        // overwrites it.
        prefs.edit().putInt(PLUGIN_PREFIX + event, plugin).apply();
    }

    /**
     * @return the plug-in recorded for the event; 0 when none
     */
    public int getPluginForEvent(String event) {
        return prefs.getInt(PLUGIN_PREFIX + event, 0);
    }
}
