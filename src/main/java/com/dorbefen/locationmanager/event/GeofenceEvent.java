/*
 * Holds the Play services geofencing event, the matched TSGeofence and the TSLocation as one
 * immutable value, of which only the location has a getter.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Posted on the EventBus for each stored geofence that a transition triggered.
 */
public class GeofenceEvent {
    private final GeofencingEvent event;
    private final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.event = event;
        this.geofence = geofence;
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
