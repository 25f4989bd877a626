/*
 * Bridges two JavaScript actions to SharedSecretData: SetVal saves the first argument and GetVal
 * returns the stored string, both through the Cordova callback. Each action first checks the
 * external storage write permission. If the permission is missing, the action asks for it with a
 * request code naming the pending action and returns, and onRequestPermissionResult finishes the
 * action later. The callback saved in cbckCntxt and the string in the static jsonObjString carry
 * the request across that gap, so an execute call made before the answer arrives replaces both.
 */
package com.ixronix.plugin.wrcswa;

import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadWriteCommonStringWithinApps extends CordovaPlugin {
    public final static String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Static, so the value to save is shared by every plugin instance until the next SetVal
     * overwrites it.
     */
    public static String jsonObjString = "";

    public final static int REQUEST_ACTION_SET_VAL = 0x01;
    public final static int REQUEST_ACTION_GET_VAL = 0x02;

    /**
     * Callback of the most recent execute call; onRequestPermissionResult replies through it.
     */
    private CallbackContext cbckCntxt;
    /**
     * Set true only after a permission request was actually issued, and cleared when the result
     * arrives.
     */
    private Boolean isRequestingPermission = false;
    public final static String SET_VAL = "SetVal";
    public final static String GET_VAL = "GetVal";

    /**
     * Writes or reads the shared string, requesting the storage permission when needed.
     *
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was handled, false otherwise.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
                cordova.getActivity().getApplicationContext();
                cbckCntxt = callbackContext;
                Boolean handled = false;
                if (SET_VAL.equals(action)) {
                    handled = true;
                    // A missing first argument throws JSONException here, outside the try, so it
                    // leaves execute instead of reaching callbackContext.error.
                    jsonObjString = args.getString(0);
                    try {
                        if (hasPermission(WRITE_EXTERNAL_STORAGE)) {
                            SharedSecretData sse = new SharedSecretData();
                            String resultRes =sse.mCreateAndSaveFile(jsonObjString);
                            // mCreateAndSaveFile wraps any failure in a RuntimeException, which
                            // the catch below turns into an error callback.
                            callbackContext.success(resultRes);
                        } else {
                            // No callback is sent now; the reply comes from
                            // onRequestPermissionResult under REQUEST_ACTION_SET_VAL.
                            requestPermissions(REQUEST_ACTION_SET_VAL, new String[]{WRITE_EXTERNAL_STORAGE});
                        }
                    } catch (Exception e) {
                        callbackContext.error("Error occured creating msg: " + e.getMessage());
                    }

                }
                else if (GET_VAL.equals(action)) {
                    // Read before the try, so a missing argument throws JSONException out of
                    // execute.
                    String callerAppName = args.getString(0);
                    handled = true;
                    JSONObject obj = new JSONObject();
                    try
                    {

                        if (hasPermission(WRITE_EXTERNAL_STORAGE)) {
                            handled = true;
                            SharedSecretData sse = new SharedSecretData();
                            String result = sse.mReadJsonData();
                            callbackContext.success(result);
                        } else {
                            handled = true;
                            requestPermissions(REQUEST_ACTION_GET_VAL, new String[] {WRITE_EXTERNAL_STORAGE});

                        }
                    }
                    catch (Exception e) {
                        callbackContext.error("Error occured creating msg: " + e.getMessage());
                        // Unlike SetVal, a failure here makes execute return false after the error
                        // callback was already sent.
                        handled = false;
                    }

                }
        // Stays false for any action other than SetVal or GetVal.
        return handled;
    }

    private boolean hasPermission(final String permission) {
        try {
            // Looked up by reflection. When the method does not exist or the call fails, control
            // falls through to return true, and the action runs without a permission request.
            Method hasPermission = cordova.getClass().getMethod("hasPermission", String.class);
            if (null != hasPermission) {
                try {
                    return (Boolean) hasPermission.invoke(cordova, permission);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodException e) {

        }
        return true;
    }

    private void requestPermissions(final int action, String[] permissions) {
        try {
            Method requestPermissions = cordova.getClass().getMethod("requestPermissions", CordovaPlugin.class, int.class, String[].class);
            if (null != requestPermissions) {
                try {
                    requestPermissions.invoke(cordova, this, action, permissions);
                    // Reached only when invoke succeeded. On a reflection failure nothing is
                    // requested, and this path sends no reply to the saved callback.
                    isRequestingPermission = true;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        isRequestingPermission = false;

        // One denied entry fails the whole request. An empty grantResults array passes this loop,
        // and the action runs.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                this.cbckCntxt.error("Permission Denied.");
                return;
            }
        }
        SharedSecretData sse;
        String result;
        String resultRes;
        try {
            // A request code other than the two action codes matches no case, so no callback is
            // sent.
            switch (requestCode) {
                case REQUEST_ACTION_SET_VAL:
                    sse = new SharedSecretData();
                     // Uses the static value saved by the SetVal call that triggered the request.
                     resultRes = sse.mCreateAndSaveFile(jsonObjString);
                    cbckCntxt.success(resultRes);
                    break;
                case REQUEST_ACTION_GET_VAL:
                    sse = new SharedSecretData();
                    result = sse.mReadJsonData();
                    cbckCntxt.success(result);
                    break;

            }
        } catch (Exception e) {
            cbckCntxt.error("Error occured creating msg: " + e.getMessage());
        }
    }
}
