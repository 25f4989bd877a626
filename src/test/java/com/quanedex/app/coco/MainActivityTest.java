/*
 * Robolectric test that runs MainActivity through its lifecycle, reaches the Cordova web view by
 * its view id, and checks the start page and the plugin found under a given service name.
 */
package com.quanedex.app.coco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixronix.plugin.wrcswa.ReadWriteCommonStringWithinApps;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The web view that CordovaActivity puts in the activity, under the id it gives it. */
    public static CordovaWebView cordovaWebView(MainActivity activity) {
        // If no view has this id, the call on null throws instead of returning null, so the test
        // fails there.
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    @Test
    public void startsWithLaunchPageAndConfiguredPlugin() {
        // setup() runs create, start and resume, so the launch URL is requested before the checks
        // below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView webView = cordovaWebView(activity);

        assertEquals("file:///android_asset/www/index.html", webView.getUrl());
        assertTrue(webView.getPluginManager().getPlugin("ReadWriteCommonStringWithinApps")
                instanceof ReadWriteCommonStringWithinApps);
    }
}
