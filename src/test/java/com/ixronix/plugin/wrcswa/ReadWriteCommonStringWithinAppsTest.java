/*
 * Robolectric tests that drive the ReadWriteCommonStringWithinApps Cordova plug-in through a real
 * MainActivity. Each test calls execute with an action and one string argument, then checks the
 * PluginResult caught by a test CallbackContext. With the storage permission granted, a stored
 * value is read back, and reading before any write answers an error. Without the permission, the
 * call answers nothing until the activity receives the permission result; the result then lets the
 * action finish or gives a denial.
 */
package com.ixronix.plugin.wrcswa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.quanedex.app.coco.MainActivity;
import com.quanedex.app.coco.MainActivityTest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadWriteCommonStringWithinAppsTest {
    private MainActivity activity;
    private CordovaPlugin plugin;

    /** Keeps the last result that the plug-in sends back. */
    private class Result extends CallbackContext {
        /**
         * Null until the plug-in answers; a later answer overwrites an earlier one.
         */
        PluginResult last;

        Result() {
            // Built on the activity's web view, so startApp must have run first.
            super("test", MainActivityTest.cordovaWebView(activity));
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            last = result;
        }
    }

    @Before
    public void startApp() {
        // setup takes the activity through create, start and resume, so Cordova has loaded its
        // plug-ins before getPlugin is called.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = MainActivityTest.cordovaWebView(activity).getPluginManager().getPlugin("ReadWriteCommonStringWithinApps");
    }

    private Result call(String action, String arg) throws Exception {
        Result result = new Result();
        // The argument goes in as the only element of a one-item JSONArray.
        plugin.execute(action, new JSONArray().put(arg), result);
        return result;
    }

    private static void assertResult(PluginResult.Status status, String message, Result result) {
        assertEquals(message, result.last.getStrMessage());
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(status.ordinal(), result.last.getStatus());
    }

    @Test
    public void setValThenGetValGivesTheStringBack() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ReadWriteCommonStringWithinApps.WRITE_EXTERNAL_STORAGE);
        // Two rounds, the second overwriting the first, show that GetVal returns the latest value,
        // whether it is JSON text or plain text.
        for (String value : new String[] {"{\"user\":\"first\"}", "second value"}) {
            assertResult(PluginResult.Status.OK, "success", call("SetVal", value));
            assertResult(PluginResult.Status.OK, value, call("GetVal", "caller"));
        }
    }

    @Test
    public void getValBeforeSetValAnswersError() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ReadWriteCommonStringWithinApps.WRITE_EXTERNAL_STORAGE);
        // Only the status is checked here; the error message is left unchecked.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("GetVal", "caller").last.getStatus());
    }

    /** Without the permission, the action asks for it and finishes once the activity hands back the answer. */
    private Result answerPermissionRequest(String action, String arg, int grant) throws Exception {
        Result result = call(action, arg);
        // No result yet: the plug-in has asked for the permission and is waiting.
        assertNull(result.last);
        // Hands back the request code of the activity's last request, so the answer reaches the
        // action waiting on it.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {ReadWriteCommonStringWithinApps.WRITE_EXTERNAL_STORAGE}, new int[] {grant});
        return result;
    }

    @Test
    public void withoutPermissionSetValFinishesOnceGranted() throws Exception {
        assertResult(PluginResult.Status.OK, "success",
                answerPermissionRequest("SetVal", "granted value", PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void withoutPermissionGetValOfNothingSavedAnswersErrorOnceGranted() throws Exception {
        // Granting the permission stores nothing, so GetVal still answers an error.
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                answerPermissionRequest("GetVal", "caller", PackageManager.PERMISSION_GRANTED).last.getStatus());
    }

    @Test
    public void withoutPermissionGetValAnswersPermissionDenied() throws Exception {
        assertResult(PluginResult.Status.ERROR, "Permission Denied.",
                answerPermissionRequest("GetVal", "caller", PackageManager.PERMISSION_DENIED));
    }
}
