/*
 * Decides whether the host app counts as verified, and caches that answer in f. a(Context) reads
 * an int from TSConfig. When that int equals a, it picks a meta-data key, fetches the tag stored
 * under that key in the manifest, digests the key, the package name and fixed strings, and
 * compares the formatted digest with the tag without regard to case. If that fails, b(Context)
 * tests the package's ApplicationInfo flags against a flag read by reflection, caching its own
 * answer in g. a(Context, int) first stores that config value, so the later check takes the digest
 * path.
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

public class a {
    public static final int a = 0x01;

    private static final String b = Application.b("");
    private static final String c = Application.b("");
    private static final String d = Application.b("");

    /**
     * Single shared instance: a() tests it without a lock and b() tests it again under the class
     * lock, so concurrent first calls create one object.
     */
    private static a e;

    /**
     * Sticky result that is never reset once true. It starts false rather than null, so the
     * unboxing in a(Context) cannot fail.
     */
    private Boolean f = false;
    /**
     * Null means the flag test has not run yet; after the first run it holds that outcome for the
     * life of the instance.
     */
    private Boolean g = null;

    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static a a() {
        if (e == null) {
            e = b();
        }
        return e;
    }

    private void a(String tag, String packageName) {
        TSLog.logger.warn(TSLog.error(tag + Application.b("") + packageName));
    }

    private boolean a(Context context, String tagKey) {
        String packageName = context.getPackageName();
        String tag = b(context, tagKey);

        // A missing meta-data entry fails at once and logs a warning that names the key.
        if (tag == null) {
            a(Application.b("") + tagKey, Application.b("") + tagKey + Application.b(""));
            return false;
        }
        // Choose the suitable algorithm
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(Application.b(""));
        } catch (Exception e) {
            a(Application.b("") + tagKey, packageName);
            return false;
        }

        try {
            String preHashedText = tagKey + Application.b("") + packageName + Application.b("") + Application.b("");

            byte[] messageDigestBytes = messageDigest.digest(preHashedText.getBytes(Application.b("")));
            // Signum 1 reads the digest as a positive number, so a first byte of 0x80 or above
            // gives no minus sign.
            BigInteger number = new BigInteger(1, messageDigestBytes);
            // The pattern is built around the digest length doubled; for example, 32 bytes give
            // 64.
            String hashtext = String.format(Application.b("") + (messageDigestBytes.length * 2) + Application.b(""), number);

            if (hashtext.equalsIgnoreCase(tag)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.b("")));
        }
        // Reached both on a mismatch and after an encoding or formatting error, so every failing
        // path logs the same warning.
        a(Application.b("") + tagKey, packageName);
        return false;
    }

    private static synchronized a b() {
        if (e == null) {
            e = new a();
        }
        return e;
    }

    private String b(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // Returns null when the app has no meta-data bundle, when the key is absent, or,
            // below, when the package is not found.
            String tag = metaData != null ? metaData.getString(key) : null;
            if (tag == null) {
                return null;
            }
            String value = tag;
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Tests the application's flags against an ApplicationInfo flag looked up by reflection.
     * The result is cached.
     */
    private boolean b(Context context) {
        if (g != null) {
            return g;
        }
        Boolean result;
        String pn = context.getPackageName();

        try {
            int packageFlags;
            try {
                Field field = ApplicationInfo.class.getDeclaredField(Application.b(""));
                packageFlags = context.getPackageManager().getApplicationInfo(pn, 0).flags;
                // getInt on a static field ignores its argument. The test is true when any bit of
                // that flag is set in the package flags.
                result = Boolean.valueOf((packageFlags & field.getInt(field)) != 0);
            } catch (NoSuchFieldException noSuchField) {
                TSLog.logger.error(TSLog.error(noSuchField.getMessage()));
                result = Boolean.valueOf(false);
            } catch (IllegalAccessException illegalAccess) {
                TSLog.logger.error(TSLog.error(illegalAccess.getMessage()));
                result = Boolean.valueOf(false);
            }
        } catch (PackageManager.NameNotFoundException notFound) {
            result = Boolean.valueOf(false);
        }
        // Lookup failures are cached as false too, so they are not retried.
        this.g = result;
        return result.booleanValue();
    }

    public void a(Context context, int event) {
        if (event == a) {
            TSConfig config = TSConfig.getInstance(context);
            // Stores the value a (0x01) under the key that a(Context) reads, then runs the check
            // immediately.
            config.setPluginForEvent(0x01, Application.b(""));
            this.a(context);
        }
    }

    public boolean a(Context context) {
        if (f == true) {
            return true;
        }

        TSConfig config = TSConfig.getInstance(context);
        int plugin = config.getPluginForEvent(Application.b(""));
        // Zero, a negative value or any value other than a leaves f unchanged and goes straight to
        // the flag fallback.
        if (plugin > 0) {
            String tagKey = null;

            if (plugin == a) {
                tagKey = Application.b("");
            }
            if (tagKey != null) {
                f = a(context, tagKey);
            }
        }
        // Builds passing the reflected flag check count as verified.
        if (!f && b(context)) {
            f = true;
        }
        return f;
    }
}
