/*
 * Android service that turns each start intent into a GeofencingEvent and passes it, with its
 * start id, to a GeofenceTransitionHandler.
 */
package com.dorbefen.locationmanager.geofencing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofencing intents and hands each event to a {@link GeofenceTransitionHandler}.
 */
public class GeofencingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An intent with no geofencing data or with an error stops this start id at once and is
        // not redelivered.
        if (event == null || event.hasError()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Kept under startId until stopBackgroundTask is called with that id, which then stops the
        // service for it; the service does not stop itself here.
        BackgroundTaskManager.getInstance().startBackgroundTask(this, startId);
        new GeofenceTransitionHandler(this, event, startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
