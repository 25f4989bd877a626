/*
 * Handles one geofencing event as soon as it is constructed. It logs the transition and the
 * triggering geofence ids, adds odometer, motion and battery extras to the triggering location,
 * and posts that location on the default EventBus. For each triggering geofence found in the
 * GeofenceStore, it builds a GeofenceEvent, persists the event's location and then posts the
 * event. Persisting goes either to PersistEvent subscribers or to the location DAO, optionally
 * followed by a sync. Most paths end in stopTaskDelayed, which asks BackgroundTaskManager to stop
 * the task identified by startId one second later.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.database.GeofenceStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.settings.SettingsStore;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceTransitionHandler {
    /**
     * Prefix prepended to this handler's debug log messages.
     */
    public static String logTag = Application.decode("");

    private Context context;
    /**
     * Task id handed back to BackgroundTaskManager.stopBackgroundTask, kept so that every delayed
     * stop refers to the task that started this handler.
     */
    private int startId;

    /**
     * The constructor does all the work synchronously; context and startId are assigned before
     * handleTransition because it and the delayed runnables read them.
     */
    public GeofenceTransitionHandler(Context ctx, GeofencingEvent event, int startId) {
        this.startId = startId;
        this.context = ctx;
        handleTransition(event);
    }

    /**
     * Stops the background task after the given delay.
     * @param delay delay in milliseconds
     */
    private void stopTaskDelayed(long delay) {
        // The Handler is bound to the main looper, so the stop runs on the main thread whatever
        // thread calls this. Each call posts its own runnable, so several calls for one event
        // schedule several stops with the same startId.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                TSLog.logger.debug(logTag + Application.decode(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, startId);
            }
        }, delay);
    }
    /**
     * Adds odometer and battery information to the location's extras.
     * @param location
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();

        TSConfig config = TSConfig.getInstance(context);
        // getExtras can return null when the location carries no extras; a fresh bundle is then
        // used and attached at the end of the method.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decode(""), Application.decode(""));
        // Add plugin's odometer to location.
        extras.putFloat(Application.decode(""), config.getOdometer());

        // Passing a null receiver only returns the current sticky broadcast matching the filter,
        // or null if none exists, without registering anything.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.decode("")));
        if(batteryIntent != null) {
            int level = batteryIntent.getIntExtra(Application.decode(""), -1);
            int scale = batteryIntent.getIntExtra(Application.decode(""), -1);
            // The float cast avoids integer division: level 45 and scale 100 give 0.45 instead of
            // 0.
            float batteryLevel = level / (float) scale;

            // Determine whether device is charging/full
            int status = batteryIntent.getIntExtra(Application.decode(""), -1);
            // A full battery is reported as charging too.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            extras.putFloat(Application.decode(""), batteryLevel);
            extras.putBoolean(Application.decode(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void handleTransition(GeofencingEvent event) {
        // Get the transition type.
        int geofenceTransition = event.getGeofenceTransition();
        // Default label kept when the transition is none of the three handled types; snd then
        // stays empty.
        String strTransition = Application.decode("");
        String snd = "";

        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                snd = Application.decode(""); strTransition = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                snd = Application.decode(""); strTransition = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                snd = Application.decode(""); strTransition = Application.decode("");
                break;
        }

        // Plays the debug sound picked by the switch above.
        TSMediaPlayer.getInstance().debug(context, snd);

        StringBuilder builder = new StringBuilder();
        builder.append(TSLog.header(Application.decode("") + strTransition));

        // Get the geofences that were triggered.
        // A single event can trigger multiple geofences.
        for (Geofence triggeredGeofence : event.getTriggeringGeofences()) {
            // One row per geofence, since a single event can report several.
            builder
                .append(TSLog.boxRow(triggeredGeofence.getRequestId()));
        }

        TSLog.logger.info(builder.append(Application.decode("")).toString());

        Location location = event.getTriggeringLocation();
        // Must run before the bundle is read below, because it may replace the location's extras
        // with a new bundle.
        addLocationExtras(location);

        TSConfig tsConfig   = TSConfig.getInstance(context);
        GeofenceStore geofenceStore = GeofenceStore.getInstance(context);

        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        Bundle extras   = location.getExtras();
        extras.putBoolean(Application.decode(""), tsConfig.getIsMoving());
        extras.putFloat(Application.decode(""), tsConfig.getOdometer());

        // This TSLocation carries the current provider and is posted once per event, before any
        // per-geofence work; the per-geofence copies below are built without it.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider());
        EventBus.getDefault().post(tsLocation);

        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Ignore events when persist disabled.
            if (tsConfig.getMaxRecordsToPersist() == 0) {
                stopTaskDelayed(SettingsStore.ONE_SECOND_MS);
                continue;
            }
            String identifier = geofence.getRequestId();
            TSGeofence tsgeofence = geofenceStore.getGeofence(identifier);

            // An id missing from the store is logged with the id, and no GeofenceEvent is posted
            // for it.
            if (tsgeofence == null) {
                TSLog.logger.error(Application.decode("") + identifier);
                stopTaskDelayed(SettingsStore.ONE_SECOND_MS);
            } else {
                TSLocation tsLoc = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
                GeofenceEvent gevent = new GeofenceEvent(event, tsgeofence, tsLoc);
                // The location is persisted before the GeofenceEvent is posted to subscribers.
                persistLocation(gevent.getLocation());
                EventBus.getDefault().post(gevent);
            }
        }
    }

    /**
     * Persists the location (or hands it to PersistEvent subscribers), then stops the background task.
     * @param tsLocationBase
     */
    private void persistLocation(TSLocation tsLocationBase) {
        TSConfig config = TSConfig.getInstance(context);

        // shouldPersist decides per location; when it refuses, only the delayed stop happens.
        if (!config.shouldPersist(tsLocationBase)) {
        	stopTaskDelayed(SettingsStore.ONE_SECOND_MS);
            return;
        }

        // When anything subscribes to PersistEvent, subscribers take over persistence and the
        // local DAO is not written.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (a.a().a(context)) {
                PersistEvent persistEvent = new PersistEvent(context, tsLocationBase, config.getParams());
                EventBus.getDefault().post(persistEvent);
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decode("")));
            }
        } else {
            // A zero maxDaysToPersist or disabled persist skips storing even though shouldPersist
            // accepted the location.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopTaskDelayed(SettingsStore.ONE_SECOND_MS);
                return;
            }

            // A false return from persist is logged and falls through to the final delayed stop.
            if (!BackgroundGeolocation.getLocationDAO(context).persist(tsLocationBase)) {
                TSLog.logger.error(TSLog.error(Application.decode("") + tsLocationBase));
            } else {
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // With autoSync on, the stop waits for the sync to finish; both callbacks
                    // schedule it, and the return prevents an immediate second stop.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopTaskDelayed(SettingsStore.ONE_SECOND_MS);
                        }

                        @Override
                        public void onFailure(String error) {
                            stopTaskDelayed(SettingsStore.ONE_SECOND_MS);
                        }
                    });
                    return;
                }
            }
        }
        // Shared ending for the subscriber branch and for a failed or non-synced persist.
        stopTaskDelayed(SettingsStore.ONE_SECOND_MS);
    }
}
