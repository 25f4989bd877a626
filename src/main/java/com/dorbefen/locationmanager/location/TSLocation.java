/*
 * Wraps an Android Location with the activity detected at that moment and a provider name, and
 * renders them as the JSON object kept in the location store. The provider defaults to the
 * Location's own provider but can be overridden. toJson builds a new object on each call, and
 * toString prints that object.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the location manager records it: the fix, the activity at that time and the provider.
 */
public class TSLocation {
    private final Location location;
    private final DetectedActivity activity;
    private final String provider;

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // location must be non-null, since its provider is read before delegating.
        this(context, location, activity, location.getProvider());
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    /**
     * @return the JSON kept in the location store
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            // The bearing is stored under the key heading.
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("coords", coords);
            json.put("timestamp", location.getTime());
            json.put("provider", provider);
            // Without an activity the activity key is left out rather than set to null.
            if (activity != null) {
                JSONObject act = new JSONObject();
                act.put("type", activity.getType());
                act.put("confidence", activity.getConfidence());
                json.put("activity", act);
            }
            Bundle extras = location.getExtras();
            if (extras != null) {
                JSONObject ext = new JSONObject();
                for (String key : extras.keySet()) {
                    // wrap turns Bundle values into JSON-compatible ones; a value it cannot
                    // convert becomes null, and put with null leaves that key out.
                    ext.put(key, JSONObject.wrap(extras.get(key)));
                }
                json.put("extras", ext);
            }
        } catch (JSONException e) {
            // put throws JSONException for NaN or infinite numbers, which surfaces here as an
            // unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
