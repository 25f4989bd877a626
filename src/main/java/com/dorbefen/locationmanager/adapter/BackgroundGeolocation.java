/*
 * Sends the locations kept in the LocationStore to the configured url, then removes the ones the
 * server accepted. The single instance, built on the application context, owns one single-thread
 * executor, so sync calls run one after another and never overlap. Each sync reads the url and
 * params from TSConfig and reads every stored row. It posts them as one JSON body and reports back
 * through the TSSyncCallback, on the executor thread rather than the caller's.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.database.LocationStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.dorbefen.locationmanager.logger.TSLog.error;
import static com.dorbefen.locationmanager.logger.TSLog.logger;

/**
 * The location manager's entry point for the stored locations and their sync.
 */
public class BackgroundGeolocation {
    private static BackgroundGeolocation instance;

    private final Context context;
    /**
     * One worker thread: a second sync queued behind a running one reads the store only after the
     * first has removed what it sent.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no Activity alive.
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    public static LocationStore getLocationDAO(Context context) {
        return LocationStore.getInstance(context);
    }

    /**
     * Off the main thread, posts the stored locations with the params, as JSON, to the url setting;
     * on success removes them from the store.
     */
    public void sync(final TSSyncCallback callback) {
        executor.execute(new Runnable() {
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                String url = config.getUrl();
                if (url == null || url.isEmpty()) {
                    callback.onFailure("No url to sync to");
                    return;
                }
                try {
                    // The same list is removed below, so rows stored while the request is in
                    // flight stay for the next sync; an empty store still posts an empty array and
                    // succeeds.
                    List<LocationModel> locations = getLocationDAO(context).getAll();
                    JSONArray json = new JSONArray();
                    for (LocationModel location : locations) {
                        json.put(location.getJson());
                    }
                    // getParams parses a new object on each call, so adding the locations here
                    // leaves the stored params untouched, and a params key named location is
                    // replaced.
                    JSONObject body = config.getParams();
                    body.put("location", json);

                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    // Integer division keeps only the hundreds digit: 201 / 100 = 2 passes, while
                    // 302 / 100 = 3 and 404 / 100 = 4 fail and leave the rows stored.
                    if (status / 100 != 2) {
                        callback.onFailure("HTTP " + status);
                        return;
                    }
                    getLocationDAO(context).remove(locations);
                    callback.onSuccess(locations);
                } catch (Exception e) {
                    logger.error(error(e.getMessage()), e);
                    // Any failure, whether from the store, the JSON or the connection, leaves
                    // every row in place; String.valueOf turns a null message into "null".
                    callback.onFailure(String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
