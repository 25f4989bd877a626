package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives activity recognition results and keeps the most probable activity of the last one.
 */
public class ActivityRecognitionService extends Service {
    /**
     * Volatile because the value is written in onStartCommand and read from other threads.
     */
    private static volatile DetectedActivity lastActivity;

    /**
     * @return the most probable activity of the last result; null before any
     */
    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without a result leaves the last activity as it was.
        if (ActivityRecognitionResult.hasResult(intent)) {
            lastActivity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
        }
        // Stops for this start id after each intent. Nothing is kept running.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
