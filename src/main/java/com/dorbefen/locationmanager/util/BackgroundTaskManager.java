package com.dorbefen.locationmanager.util;

import android.app.Service;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the service commands that run in the background until their work is done.
 */
public class BackgroundTaskManager {
    private static BackgroundTaskManager instance;

    /**
     * Keyed by start id only: a second start with the same id replaces the service recorded for
     * it.
     */
    private final Map<Integer, Service> tasks = new HashMap<Integer, Service>();

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    /**
     * Records that the service's command of that start id runs until {@link #stopBackgroundTask} ends it.
     */
    public synchronized void startBackgroundTask(Service service, int startId) {
        tasks.put(startId, service);
    }

    /**
     * Ends the task started under that id: the service that started it stops itself for that id.
     */
    public synchronized void stopBackgroundTask(Context context, int startId) {
        // An unknown or already ended id does nothing. The context is not used.
        Service service = tasks.remove(startId);
        if (service != null) {
            // stopSelf(startId) stops the service only when this is its latest start id.
            service.stopSelf(startId);
        }
    }
}
