/*
 * Checks whether the host app is licensed by reading a token from its manifest meta-data and
 * comparing it, ignoring case, with a digest built from a secret and the package name; a
 * debuggable build always passes. isLicensed runs checkSignature while checkStarted is false.
 * checkSignature reads the token through readLicenseKey, which sets hasMetaDataKey, then calls
 * markChecked and hashes through digestViaReflection. On failure, showError logs a boxed message
 * and posts an ErrorNotifier to the main thread. In non-debuggable builds a failure also clears
 * checkStarted, so the next isLicensed call checks again. All of this state lives in static fields
 * shared by every caller.
 */
package com.dorbefen.locationmanager.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

public class LicenseChecker {
    private static final String encodedString1 = Application.decode("");
    private static final String encodedString2 = Application.decode("");
    private static final String encodedString3 = Application.decode("");
    private static final String encodedString4 = Application.decode("");
    private static final String encodedString5 = Application.decode("");
    private static final String encodedString6 = Application.decode("");
    private static final String encodedString7 = Application.decode("");
    private static final String encodedString8 = Application.decode("");
    private static final String encodedString9 = Application.decode("");
    private static final String encodedString10 = Application.decode("");
    private static final String encodedString11 = Application.decode("");
    private static final String encodedString12 = Application.decode("");
    private static final String encodedString13 = Application.decode("");
    private static final String encodedString14 = Application.decode("");
    private static final String encodedString15 = Application.decode("");
    private static boolean checkStarted = false;
    private static boolean hasMetaDataKey = false;
    private static boolean licensed = false;

    private static Handler mainHandler;

    /**
     * Creates the main-Looper Handler on first use and reuses it after that, so showError can post
     * to the UI thread from any thread.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Runs the check only for its side effects (the error log and notifier) and discards the
     * boolean.
     */
    public static void verify(Context context) {
        isLicensed(context);
    }

    private static void showError(final Context context, final String title, final String message) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();

        // The header joins the title, a separator and the package name, so the log shows which app
        // failed.
        sb.append(TSLog.header(title +
                Application.decode("")
                + packageName)
        );
        sb.append(TSLog.boxRow(message));
        // The extra row is added only when the app is debuggable, which is also when isLicensed
        // passes regardless.
        if (isDebuggable(context)) {
            sb.append(
                    TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));

        Log.e(Application.decode(""), sb.toString());
        getMainHandler().post(new ErrorNotifier(context, title, message));
    }

    /**
     * Returns false only for ClassNotFoundException; any other loading or initialisation error
     * propagates to the caller.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    private static boolean classPresentOne() {
        return classExists(Application.decode(""));
    }

    /**
     * Once a check has succeeded, checkStarted stays true and later calls reuse licensed without
     * reading the token again. Example: in a release build with no token, checkSignature sets and
     * then clears checkStarted and returns false, so this returns false and the next call repeats
     * the whole check. In a debuggable build, checkStarted stays set and this returns true.
     */
    public static boolean isLicensed(Context context) {
        if (!checkStarted) {
            licensed = checkSignature(context);
        }
        return (isDebuggable(context)) || (checkStarted && licensed && hasMetaDataKey);
    }

    // Hashes the data with a digest class and algorithm looked up by reflection; null on failure.
    private static byte[] digestViaReflection(String data) {
        // Stays null if any step throws; each exception is logged and null is returned, which
        // checkSignature treats as a mismatch.
        byte[] digest = null;
        try {
            Class<?> messageDigestClass = Class.forName(Application.decode(""));

            Method method = messageDigestClass.getMethod(Application.decode(""), String.class);
            Method digestMethod = messageDigestClass.getMethod(Application.decode(""), byte[].class);
            // The object returned by the looked-up factory method becomes the receiver for the
            // digest call on the next line.
            Object instance = method.invoke(messageDigestClass, Application.decode(""));
            digest = (byte[]) digestMethod.invoke(instance, data.getBytes(Application.decode("")));

        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return digest;
    }

    private static boolean classPresentTwo() {
        return classExists(Application.decode(""));
    }

    private static boolean isDebuggable(Context context){
        ApplicationInfo appInfo = null;
        PackageManager packMan = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            appInfo = packMan.getApplicationInfo(packageName, 0);

            // Reads a flag mask from a reflectively named ApplicationInfo field and tests it
            // against the app's flags; a failed lookup yields false, and only the reflection
            // errors are logged.
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            flagField.getInt(flagField);
            int flags = appInfo.flags;
            return (flags & flagField.getInt(flagField)) != 0;
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return false;
    }

    private static boolean classPresentThree() {
        return classExists(Application.decode(""));
    }

    private static boolean checkSignature(Context context) {
        // Picks the secret from whichever probe class is found first, checked in the order one,
        // three, two, four, with a final default when none is present.
        String secret = Application.decode(classPresentOne() ? "" :
                classPresentThree() ? "" :
                classPresentTwo() ? "" :
                classPresentFour() ? "" : ""
        );

        String appName = context.getPackageName();
        String token = readLicenseKey(context);
        boolean isDebuggable = isDebuggable(context);

        // Marks the check as started before the token test, so a debuggable build keeps
        // checkStarted true even after a failure and is not checked again.
        markChecked();
        if (token == null) {
            showError(context,
                    Application.decode(""),
                    Application.decode(""));

            if (!isDebuggable) {
                // reset "checkStarted" flag so the next call checks again
                checkStarted = false;
            }

            return false;
        }

        try {
            // The hash input is the secret, then the package name, then further pieces, so the
            // expected token differs for each package.
            byte[] digest = digestViaReflection(secret + Application.decode("") + appName + Application.decode("")
                    + Application.decode(""));
            if (digest != null) {
                // The format width is digest.length * 2, for example 64 for a 32-byte digest.
                // BigInteger with signum 1 reads the bytes as non-negative, and the comparison
                // ignores case.
                if (String.format(Application.decode("") + digest.length * 2 + Application.decode(""), new BigInteger(1, digest)).equalsIgnoreCase(token)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }

        // Reached on a mismatch, a null digest or an exception; the message includes the token
        // that was read.
        showError(context,
                Application.decode(""),
                Application.decode("") + token
        );

        if (!isDebuggable) {
            // reset "checkStarted" flag so the next call checks again
            checkStarted = false;
        }

        return false;
    }

    private static String readLicenseKey(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // A missing meta-data bundle or key returns null without setting hasMetaDataKey;
            // nothing here ever sets it back to false.
            String token = bundle != null ? bundle.getString(Application.decode("")) : null;
            if (token == null) {
                return null;
            }
            hasMetaDataKey = true;
            return token;
        } catch (PackageManager.NameNotFoundException e) {
            showError(context, Application.decode(""), e.getMessage());
        }
        return null;
    }

    private static boolean classPresentFour() {
        return classExists(Application.decode(""));
    }

    /**
     * The only place checkStarted becomes true; checkSignature clears it after failures in
     * non-debuggable builds.
     */
    private static void markChecked() {
        checkStarted = true;
    }
}
