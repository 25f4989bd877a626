/*
 * Holds location-tracking settings as public static fields and keeps them in step with
 * SharedPreferences, driven by the settingEntries table of SettingDefinition rows, each carrying a
 * key, a type code, a default, an optional setter name and a minimum. Loading a JSONObject or
 * writing defaults sends each row's value through parseValue or the default, then through the
 * row's setter found by reflection, into the static field named by the key, and into one
 * preferences editor applied at the end of the pass. toJson reads stored preferences back out for
 * logging. A separate check compares a digest built from the package name with a manifest metadata
 * entry and reports a mismatch to logcat and the EventBus. Most getters unbox the static fields,
 * so loading or defaults must fill them first.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.core.LicenseChecker;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings
 */

@SuppressWarnings({"unused","unchecked"})
public class SettingsStore {
    public static final int DEFAULT_ZERO           = 0;
    public static final long MILLIS_PER_SECOND     = 1000;
    // 10 * 1000 gives 10000, the same value as tenSecondsLong below.
    public static final long TEN_SECONDS_MS        = 10 * MILLIS_PER_SECOND;
    public static final long ONE_SECOND_MS         = MILLIS_PER_SECOND;
    public static final boolean defaultOn          = true;
    public static final boolean defaultOff         = false;
    public static final long zeroLong              = 0L;
    public static final int smallBatch             = 25;
    // Holds the bare number 5, unlike the *_MS constants, which are scaled by MILLIS_PER_SECOND.
    public static final long fiveSeconds           = 5;
    public static final float hundredPercent       = 100f;
    public static final long tenSecondsLong        = 10000L;
    public static final int seventyFive            = 75;
    public static final boolean debugDisabled      = false;
    public static final int zeroInt                = 0;

    public static final boolean verboseLogging = false;
    public static final int LEVEL_DEBUG = 1;

    // DEFAULT_ZERO - 1, i.e. -1; UNKNOWN_INDEX and NO_SELECTION reuse it.
    public static final int UNSET_INT = DEFAULT_ZERO - 1;
    public static final boolean forceSync = defaultOn;
    public static final boolean allowLegacyMode = defaultOff;
    public static final int UNKNOWN_INDEX = UNSET_INT;
    public static final boolean offlineDefault = defaultOff;
    public static final boolean retainOnError = defaultOn;
    public static final boolean strictMode = defaultOff;
    public static final boolean reserved = defaultOff;
    public static final int NO_SELECTION = UNSET_INT;
    public static final boolean trimWhitespace = defaultOff;

    // Each of these is computed once, when the class is initialized, by passing the literal to
    // Application.b; the plain "" constants skip that call.
    public static final String prefKeyLicense = Application.b("");
    public static final String prefKeyToken = Application.b("");
    public static final String settingsPrefix = Application.b("");
    public static final String emptyDefault = "";
    public static final String eventPrefix = Application.b("");
    public static final String trackingTag = Application.b("");
    public static final String defaultName = "";
    public static final String defaultPath = "";
    public static final String apiPath = Application.b("");
    public static final String emptySuffix = "";
    public static final String metaDataKey = Application.b("");
    private static final String prefsName = Application.b("");
    public static final String logTag = Application.b("");
    public static final String blankLabel = "";
    public static final String blankValue = "";
    // Boxes hundredPercent, so it holds 100f.
    public static final Float defaultScale = hundredPercent;

    // Shared by every read and write below; it must be assigned before iterateSettings,
    // loadSettings, toJson or any persisting setter runs, since each dereferences it directly.
    private static SharedPreferences prefs;

    // Settings declarations
    public static String accountId;
    // applyField finds these fields by reflection, using a SettingDefinition key equal to the
    // field name, so renaming a field cuts it off from its table row unless the key changes too.
    public static String licenseKey;
    public static String licenseSecret;
    public static String organization;
    public static String environment;
    public static String syncMode;

    public static Boolean stationary;
    public static Boolean trackingEnabled;
    public static Boolean offlineMode;
    public static Boolean batchMode;
    public static Boolean geofenceEnabled;
    public static Boolean stopOnTerminate;
    public static Boolean startOnBoot;
    public static Boolean schedulingEnabled;
    public static Boolean activityRecognition;
    public static Boolean motionDetection;

    public static Boolean fastMode;
    public static Boolean scalingDisabled;
    public static Integer desiredAccuracy;
    public static Integer sampleInterval;
    public static Integer timeoutMs;
    // Filled like the other settings through applyField, so it holds whatever object that row's
    // resolved value is.
    public static ArrayList<Integer> allowedPriorities;
    public static Float speedThreshold;
    public static Integer minAccuracy;
    public static Integer maxLocationAge;
    public static Float distanceFilter;
    public static Float ratio;
    public static Float scaleFactor;
    public static Integer sampleCount;
    public static Long startTime;
    public static Long stopTime;
    public static Boolean autoSync;
    public static Boolean scheduled;
    public static String sessionId;

    public static final int MAX_ATTEMPTS = 5;
    public static final int RETRY_LIMIT = 3;

    // A type-6 setting: preferences keep it as JSON text and readPreference parses it back into a
    // JSONArray.
    public static JSONArray geofences;
    public static Long lastLocationTime;
    public static Long lastFixTime;
    public static Long lastHeartbeat;
    public static Long lastSyncTime;
    public static Boolean syncPending;
    public static Boolean allowBackground;

    public static Integer maxRecords;
    public static Integer stopTimeout;
    public static Integer retryCount;
    public static Boolean debugFlag;
    public static Boolean heartbeatEnabled;
    public static String notificationTitle;
    public static String notificationText;
    public static String notificationChannel;
    public static String customTag;
    public static String defaultTag;
    public static String userAgent;
    public static Integer maxCount;
    public static Boolean limitEnabled;
    public static Integer locationCount;

    public static Boolean restartOnCrash;
    public static Integer priority;
    public static String organizationName;

    public static String deviceToken;

    public static Integer heartbeatCount;

    // Stays null until checkOreoOrLater runs on API 26 or later; that method treats null as false.
    public static Boolean oreoOrLater;

    // Rows are handled in list order by iterateSettings, loadSettings and toJson; each row's key
    // must match a declared static field for applyField to find it.
    public static ArrayList<SettingDefinition> settingEntries = new ArrayList<>();
    // Holds the keys present in the JSONObject given to the latest loadSettings call; it is
    // cleared at the start of each call.
    public static ArrayList<String> enabledKeys = new ArrayList<>();

    public static final Float minDistance = 10f;
    public static final Integer intervalSeconds = 60;
    public static final Float minScale = 1f;
    public static final Integer batchSize = smallBatch;
    public static final Boolean defaultEnabled = defaultOff;
    public static final Integer defaultCount = DEFAULT_ZERO;
    public static final Integer defaultTimeout = 60000;
    public static final Integer defaultLimit = defaultCount;

    // Returned by readMetaData when the metadata entry or the package is missing; verifyPackage
    // treats it as a missing entry.
    public static final String noPackage = null;

    // Only returned by the getters near the end of the class; nothing here writes them.
    public static JSONObject defaultsJson;
    public static JSONObject configJson;
    public static JSONObject overridesJson;

    // Logger
    public static Boolean logEnabled = defaultEnabled;
    // loadSettings pushes logLevel and maxHistory into TSLog after each load, so these starting
    // values apply only until the first load.
    public static Integer logLevel = 5;
    public static Integer maxHistory = 3;

    // Kept in memory only; isTrackingActive combines it with trackingEnabled.
    private static boolean paused = defaultOff;
    // Set by markReady once a digest algorithm is available during verifyPackage; refreshSettings
    // reads it together with configLoaded and metadataFound.
    private static boolean ready = defaultOff;

    private static boolean configLoaded = defaultOff;
    // When true, refreshSettings runs verifyPackage instead of writing defaults.
    private static boolean pendingVerify = defaultOff;
    // Set by readMetaData only when the metadata string is non-null.
    private static boolean metadataFound = defaultOff;
    // Set from isDebuggable at the start of verifyPackage; reportFailure replaces its title and
    // detail when it is true.
    private static boolean hideSecrets = defaultOff;
    // Becomes true at the end of loadSettings; nothing here sets it back to false.
    private static boolean loaded = defaultOff;

    /**
     * Delegates to {@link LicenseChecker#verify(Context)}.
     */
    public static void initialize(Context context) {
        LicenseChecker.verify(context);
    }

    /**
     * Delegates to {@link LicenseChecker#isLicensed(Context)}.
     */
    public static boolean isVerified(Context context) {
        return LicenseChecker.isLicensed(context);
    }

    // True once loadSettings has completed at least once.
    public static boolean isLoaded() {
        return loaded;
    }

    private static void reset() {}

    /**
     * Populate every declared field with its declared default and persist those values,
     * skipping stored entries that keep their existing value.
     */
    private static void iterateSettings() {
        // One editor serves the whole pass and is applied once after the loop; apply updates the
        // in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = DEFAULT_ZERO; i < settingEntries.size(); i++) {
            SettingDefinition def = settingEntries.get(i);
            // Example: a row with keepExisting true whose key is already stored is skipped, while
            // a row with keepExisting false gets its default written again on every pass.
            if (!prefs.contains(def.key) || !def.keepExisting) {
                // The default passes through the row's setter before reaching the field, but the
                // next line persists the raw default, not the setter's result.
                Object resolved = resolveValue(def.defaultValue, def);
                applyField(resolved, def);
                writePreference(def.defaultValue, def, editor);
            }
        }
        editor.apply();
    }

    // Type codes: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array

    /**
     * Return the stored value for a setting, coerced to its declared type.
     */
    private static Object readPreference(SettingDefinition def) {
        // A ClassCastException arises when a row's default is boxed differently from its type
        // code, e.g. a Long default on a type-1 row, or when the stored key holds another type;
        // the catch logs it and returns the default unchanged.
        try {
            switch (def.type) {
                case 0:
                    // A null default for a type-0 row is passed through, so a missing key yields
                    // null.
                    return prefs.getString(def.key, def.defaultValue != null ? def.defaultValue.toString() : null);
                case 1:
                    return prefs.getInt(def.key, (Integer) def.defaultValue);
                case 2:
                    return prefs.getFloat(def.key, (Float) def.defaultValue);
                case 3:
                    return prefs.getBoolean(def.key, (Boolean) def.defaultValue);
                case 4:
                    return prefs.getLong(def.key, (Long) def.defaultValue);
                case 5:
                    try {
                        // JSON values are stored as text; text that fails to parse yields an empty
                        // object, not the default.
                        return new JSONObject(prefs.getString(def.key, def.defaultValue.toString()));
                    } catch (JSONException error) {
                        TSLog.logger.error(TSLog.error(Application.b("") + def.key));
                        error.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        return new JSONArray(prefs.getString(def.key, def.defaultValue.toString()));
                    } catch (JSONException error) {
                        TSLog.logger.error(TSLog.error(Application.b("") + def.key));
                        error.printStackTrace();
                        return new JSONArray();
                    }
            }
        } catch (ClassCastException error) {
            TSLog.logger.warn(TSLog.warn(Application.b("") + def.key + Application.b("")));
            return def.defaultValue;
        }
        // Reached only for a type code outside 0 to 6.
        return null;
    }

    /**
     * Invoke the declared setter for a just-read value, when one is wired.
     */
    private static Object resolveValue(Object value, SettingDefinition def) {
        // A null value is replaced by the row's default before any setter is looked up.
        if (value == null) {
            value = def.defaultValue;
        }
        if (def.setterName == null) {
            return value;
        }
        try {
            Method method = null;
            // The setter is looked up by name with exactly one boxed parameter whose class follows
            // the type code, e.g. Float.class for type 2.
            switch (def.type) {
                case 1:
                    method = SettingsStore.class.getDeclaredMethod(def.setterName, Integer.class);
                    break;
                case 2:
                    method = SettingsStore.class.getDeclaredMethod(def.setterName, Float.class);
                    break;
                case 3:
                    method = SettingsStore.class.getDeclaredMethod(def.setterName, Boolean.class);
                    break;
                case 4:
                    method = SettingsStore.class.getDeclaredMethod(def.setterName, Long.class);
                    break;
                case 0:
                    method = SettingsStore.class.getDeclaredMethod(def.setterName, String.class);
                    break;
                case 5:
                    method = SettingsStore.class.getDeclaredMethod(def.setterName, JSONObject.class);
                    break;
                case 6:
                    method = SettingsStore.class.getDeclaredMethod(def.setterName, JSONArray.class);
                    break;
            }
            // An unknown type code leaves method null, so the default is returned instead of the
            // value.
            if (method == null) {
                return def.defaultValue;
            }
            // The setters are private, so reflection must be allowed to call them.
            method.setAccessible(true);
            // Setters here are static, so the receiver argument is ignored; a void setter such as
            // setRatio returns null, and the original value is then kept. Example: value 0.5f on a
            // type-2 row with setterName setRatio stores 0.5f in ratio, persists it, and 0.5f is
            // returned.
            Object result = method.invoke(SettingsStore.class, value);
            return result != null ? result : value;
        } catch (NoSuchMethodException error) {
            TSLog.logger.error(TSLog.error(error.getMessage()));
            error.printStackTrace();
        } catch (IllegalAccessException error) {
            TSLog.logger.error(TSLog.error(error.getMessage()));
            error.printStackTrace();
        } catch (InvocationTargetException error) {
            TSLog.logger.error(TSLog.error(error.getMessage()));
            error.printStackTrace();
        }
        // After any reflective failure the value still goes back to the caller, which assigns it
        // to the field.
        return value;
    }

    /**
     * Parse a raw JSONObject value for a setting, coercing to the declared type.
     */
    private static Object parseValue(JSONObject params, SettingDefinition def) throws JSONException {
        // params.get throws JSONException for an absent key; loadSettings checks has first.
        Object value = params.get(def.key);
        // org.json's NULL sentinel equals null, so an explicit JSON null yields the row's default.
        if (value.equals(null)) {
            return def.defaultValue;
        }

        try {
            switch (def.type) {
                // Types 0, 5 and 6 keep the raw object from params, so a type-0 row can carry a
                // number; writePreference turns it into text with toString.
                case 0:
                    break;
                case 1:
                    // org.json's typed getters also accept numeric strings such as "12"; text that
                    // is not a number throws and falls back to the default below.
                    value = params.getInt(def.key);
                    break;
                case 2:
                    // The double is narrowed to float, so, for example, 0.1 becomes the nearest
                    // float.
                    value = (float) params.getDouble(def.key);
                    break;
                case 3:
                    value = params.getBoolean(def.key);
                    break;
                case 4:
                    value = params.getLong(def.key);
                    break;
                case 5:
                case 6:
                    break;
            }
        } catch (NumberFormatException | JSONException error) {
            TSLog.logger.warn(TSLog.warn(Application.b("") + def.key + Application.b("") + value + Application.b("") + def.defaultValue + Application.b("")));
            return def.defaultValue;
        }

        // Only types 1, 2 and 4 are clamped. Example: minValue 0 on a type-1 row with input -5
        // logs a warning and returns 0.
        if (def.minValue != null) {
            Object floor = null;
            switch (def.type) {
                case 1:
                    if ((Integer) value < (Integer) def.minValue) { floor = def.minValue; }
                    break;
                case 2:
                    if ((Float) value < (Float) def.minValue) { floor = def.minValue; }
                    break;
                case 4:
                    if ((Long) value < (Long) def.minValue) { floor = def.minValue; }
                    break;
            }
            if (floor != null) {
                TSLog.logger.warn(TSLog.warn(Application.b("") + def.key + Application.b("") + value + Application.b("") + floor));
                value = floor;
            }
        }

        return value;
    }

    /**
     * Persist a resolved value into the shared-preferences editor.
     */
    private static void writePreference(Object value, SettingDefinition def, SharedPreferences.Editor editor) {
        // Mirrors readPreference: JSON types are stored as their toString text, and the numeric
        // and boolean types unbox the value, which must therefore be non-null.
        switch (def.type) {
            case 0:
                // Android treats putString with null as removing the key.
                editor.putString(def.key, value != null ? value.toString() : null);
                break;
            case 1:
                editor.putInt(def.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(def.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(def.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(def.key, (Long) value);
                break;
            case 5:
            case 6:
                editor.putString(def.key, value.toString());
                break;
        }
    }

    /**
     * Write a resolved value into its matching static field.
     */
    private static void applyField(Object value, SettingDefinition def) {
        try {
            // The field is looked up by the row's key; because it is static the receiver argument
            // is ignored, and the value's class must suit the field's declared type.
            Field field = SettingsStore.class.getDeclaredField(def.key);
            field.set(field, value);
        } catch (NoSuchFieldException error) {
            TSLog.logger.error(TSLog.error(Application.b("") + def.key));
            error.printStackTrace();
        } catch (IllegalAccessException error) {
            TSLog.logger.error(TSLog.error(Application.b("") + def.key));
            error.printStackTrace();
        }
    }

    /**
     * Load every setting declared on the static settings table whose key is present in
     * the supplied JSONObject.
     */
    private static void loadSettings(JSONObject params) {
        // Clearing first makes enabledKeys describe this call's input only.
        enabledKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = DEFAULT_ZERO; i < settingEntries.size(); i++) {
            SettingDefinition def = settingEntries.get(i);
            // Rows marked skipParse, and keys absent from params, keep their current field value
            // and stored preference.
            if (def.skipParse || !params.has(def.key)) {
                continue;
            }
            try {
                // The key is recorded before parsing, so it counts as present even if parsing then
                // throws.
                enabledKeys.add(def.key);
                Object parsed = parseValue(params, def);
                Object value = resolveValue(parsed, def);
                applyField(value, def);
                // The parsed value is persisted, not the setter's result, matching what
                // iterateSettings does with defaults.
                writePreference(parsed, def, editor);
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }

        // Runs after the loop so a logLevel or maxHistory in params takes effect at once; both
        // getters unbox their fields.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        editor.apply();
        // Set even when params held no known keys.
        loaded = true;
    }

    /**
     * Whether the key was present in the last loaded configuration.
     */
    private static Boolean isEnabledKey(String key) {
        // Reflects only the most recent loadSettings call.
        return enabledKeys.contains(key);
    }

    /**
     * Build a JSON snapshot of every declared setting's currently-stored value.
     */
    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int i = DEFAULT_ZERO; i < settingEntries.size(); i++) {
            SettingDefinition def = settingEntries.get(i);
            // Rows whose key was never written are left out of the snapshot.
            if (!prefs.contains(def.key)) {
                continue;
            }
            Object value = readPreference(def);
            if (def.type == 2) {
                // Going through the string keeps the short decimal form: 0.1f gives "0.1" and then
                // 0.1, not the widened float value.
                value = Double.valueOf(value.toString());
            }
            try {
                // org.json rejects NaN and infinite numbers here; such a key is logged and left
                // out.
                json.put(def.key, value);
            } catch (JSONException error) {
                error.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.b("") + def.key + Application.b("")), error);
            }
        }
        return json;
    }

    /**
     * Log the current settings as pretty-printed JSON.
     */
    private static void logSettings() {
        // The header, the indented JSON and the closing text are joined and logged as one info
        // entry.
        StringBuffer logKeys = new StringBuffer(4096);
        logKeys.append(TSLog.header(Application.b("")));
        try {
            // Indents by 2 spaces; if this throws, the header and closing text are still logged.
            logKeys.append(toJson().toString(2));
        } catch (JSONException error) {
            error.printStackTrace();
        }
        logKeys.append(Application.b(""));
        TSLog.logger.info(logKeys.toString());
    }

    /**
     * Set the stationary flag and persist the new value.
     */
    private static void setStationary(Boolean enabled) {
        // Sets the field and persists it under a fixed key in one step.
        SharedPreferences.Editor editor = prefs.edit();

        stationary = enabled;
        editor.putBoolean(Application.b(""), enabled);
        editor.apply();
    }

    /**
     * Verifies the package when a verification is pending; otherwise writes the declared
     * defaults unless the build is debuggable or the package was already verified.
     */
    private static void refreshSettings(Context context) {
        // Three cases: a pending verification runs verifyPackage; a debuggable build, or ready,
        // configLoaded and metadataFound all true, does nothing; anything else writes the declared
        // defaults.
        if (pendingVerify) {
            verifyPackage(context);
        } else if (isDebuggable(context) || (ready && configLoaded && metadataFound)) {
        } else {
            // Reached only when no verification is pending and the skip condition above is false.
            iterateSettings();
        }
    }

    /**
     * Read the package's configuration metadata entry.
     */
    private static String readMetaData(Context context) {
        // The entry is read from the application's manifest metadata bundle.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = ai.metaData.getString(Application.b(""));
            if (value == null) {
                return noPackage;
            }
            // Only a non-null entry marks metadata as found.
            metadataFound = true;
            return value;
        } catch (PackageManager.NameNotFoundException ignored) {
            return noPackage;
        }
    }

    private static boolean verifyPackage(Context context) {
        // Decides whether reportFailure hides its text for this check.
        hideSecrets = isDebuggable(context);

        String packageName = context.getPackageName();
        String storedHash = readMetaData(context);
        String reportTitle;

        // A missing metadata entry reports a failure with replacement title and package text.
        if (storedHash == null) {
            reportTitle = Application.b("");
            packageName = Application.b("");
        } else {
            MessageDigest digest = null;
            try {
                // The algorithm name comes from Application.b; if it cannot be obtained, digest
                // stays null and the code falls through to the failure report.
                digest = MessageDigest.getInstance(Application.b(""));
            } catch (Exception ignored) {
                // no digest available: reported as a failure below
            }
            if (digest != null) {
                // ready is set as soon as a digest exists, before the comparison, so it stays set
                // whether or not the hashes match.
                markReady();
                try {
                    // The digest input is the package name followed by two more strings.
                    String spec = packageName + Application.b("") + Application.b("");
                    // The string is turned into bytes with a charset named by Application.b.
                    byte[] bits = digest.digest(spec.getBytes(Application.b("")));
                    // BigInteger(1, bits) reads the bytes as a non-negative number; the pattern is
                    // built around twice the digest length, e.g. 64 for a 32-byte digest.
                    String computed = String.format(Application.b("") + (2 * bits.length) + Application.b(""), new BigInteger(1, bits));
                    // Case-insensitive match; only this path returns true, and it posts no report.
                    if (computed.equalsIgnoreCase(storedHash)) {
                        return true;
                    }
                } catch (Exception error) {
                    TSLog.logger.error(TSLog.error(Application.b("")));
                }
            }
            reportTitle = Application.b("");
        }

        // Reached on every path that does not match: missing entry, missing digest, error while
        // hashing, or a different hash.
        reportFailure(reportTitle, packageName);
        return false;
    }

    /**
     * Emit a minimal failure report (header + message) to logcat and the event bus.
     */
    private static void reportFailure(String title, String detail) {
        // In debuggable builds the title and detail are swapped for fixed replacement text before
        // logging and posting.
        if (hideSecrets) {
            title = Application.b("");
            detail = Application.b("");
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(TSLog.header(title));
        buffer.append(TSLog.boxRow(detail));
        Log.i(Application.b(""), buffer.toString());

        // Subscribers on the default EventBus receive the same title and detail that were logged.
        EventBus.getDefault().post(new SettingsFailureEvent(title, detail));
    }

    // Returns verifyPackage's result and has the same side effects.
    private static boolean verifyApp(Context context) {
        return verifyPackage(context);
    }

    /**
     * Is this app a debuggable build?
     */
    private static boolean isDebuggable(Context context) {
        // The flag mask is read from a static ApplicationInfo field by reflection and tested
        // against the app's flags; any lookup failure counts as not debuggable.
        String pkgName = context.getPackageName();
        int flags;

        try {
            Field field = ApplicationInfo.class.getDeclaredField(Application.b(""));
            flags = context.getPackageManager().getApplicationInfo(pkgName, 0).flags;
            // For a static field the receiver argument is ignored.
            int mask = field.getInt(field);
            return (flags & mask) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultOff;
        } catch (NoSuchFieldException error) {
            TSLog.logger.error(TSLog.error(error.getMessage()));
            return defaultOff;
        } catch (IllegalAccessException error) {
            TSLog.logger.error(TSLog.error(error.getMessage()));
            return defaultOff;
        }
    }

    /**
     * Parse a delimited list of names into their numeric type codes; unknown names are logged and skipped.
     */
    private static ArrayList<Integer> parseTypes(String value) {
        // Characters matching one pattern are stripped, the rest is split on another, and each
        // piece is matched case-insensitively against names mapping to 0, 1, 2 or 8; one further
        // name maps to 7, and anything else is logged and skipped, so the list can be shorter than
        // the input.
        ArrayList<Integer> list = new ArrayList<>();
        for (String name : Arrays.asList(value.replaceAll(Application.b(""), "")
                .split(Application.b("")))) {
            int type;
            if (name.equalsIgnoreCase(Application.b(""))) {
                type = 0;
            } else if (name.equalsIgnoreCase(Application.b(""))) {
                type = 1;
            } else if (name.equalsIgnoreCase(Application.b(""))) {
                type = 2;
            } else if (name.equalsIgnoreCase(Application.b(""))) {
                type = 8;
            } else {
                if (!name.equalsIgnoreCase(Application.b(""))) {
                    TSLog.logger.warn(TSLog.error(Application.b("") + name));
                    continue;
                }
                type = 7;
            }
            list.add(Integer.valueOf(type));
        }
        return list;
    }

    /**
     * Distance filter scaled by speed: grows by scaleFactor per step of 5, unless scaling is disabled.
     */
    private static float getScaledDistanceFilter(float speed) {
        // Example: speed 12, distanceFilter 10, scaleFactor 0.5 gives steps 2 and a result of 10 +
        // 10 * 0.5 * 2 = 20; speed 0 or below, or disabled scaling, returns distanceFilter as is.
        if (!(speed <= 0.0F) && !isScalingDisabled()) {
            // Rounds speed / 5 to the nearest whole step; the * 5.0 / 5.0 leaves the value
            // unchanged, so 13 gives floor(2.6 + 0.5) = 3.
            float steps = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
            // Keeps the multiplier from going below zero.
            float multiplier = !(steps < 0.0F) ? steps : 0.0F;
            return distanceFilter + distanceFilter * scaleFactor * multiplier;
        }
        return distanceFilter;
    }

    // The new time is held in memory and persisted at once.
    private static void setLastSyncTime(long ms) {
        lastSyncTime = ms;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.b(""), lastSyncTime);
        editor.apply();
    }

    // Kept in memory only, not persisted.
    private static void setSessionId(String key) {
        sessionId = key;
    }

    // Kept in memory only; isTrackingActive reads it.
    private static void setPaused(boolean paused) {
        SettingsStore.paused = paused;
    }

    // Updates the field and persists it under a fixed key.
    private static void setScheduled(boolean scheduled) {
        SettingsStore.scheduled = scheduled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.b(""), scheduled);
        editor.apply();
    }

    private static void setEnvironment(String environment) {
        SettingsStore.environment = environment;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.b(""), SettingsStore.environment);
        editor.apply();
    }

    private static void setRatio(Float ratio) {
        SettingsStore.ratio = ratio;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.b(""), SettingsStore.ratio);
        editor.apply();
    }

    // Kept in memory only.
    private static void setMaxLocationAge(Integer ms) {
        maxLocationAge = ms;
    }

    // Updates the field and persists it under a fixed key.
    private static void setOfflineMode(boolean offline) {
        offlineMode = offline;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.b(""), offline);
        editor.apply();
    }

    // Kept in memory only; getScaledDistanceFilter uses it as its base.
    private static void setDistanceFilter(float val) {
        distanceFilter = val;
    }

    // Sets the flag to true on API 26 or later and never back to false; a still-null flag reads as
    // false.
    private static boolean checkOreoOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoOrLater = defaultOn;
        }
        return oreoOrLater != null && oreoOrLater;
    }

    /**
     * Returns the value unchanged; codes -2..2 are re-boxed.
     */
    private static Integer normalizeValue(Integer code) {
        // Unboxing here means a null code throws NullPointerException; otherwise both branches
        // return the same number.
        int value = code;
        switch (value) {
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
                return value;
            default:
                return code;
        }
    }

    // Example: -1 gives 100, 100 gives 104, 3000 gives 105, and any unlisted code such as 50 gives
    // 102.
    private static Integer mapStatusCode(Integer code) {
        switch (code) {
            case -2:
            case -1:
            case 0:
                return 100;
            case 100:
                return 104;
            case 1000:
            case 3000:
                return 105;
            default:
                return 102;
        }
    }

    // Called from verifyPackage once a digest is available.
    private static void markReady() {
        ready = defaultOn;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    private static String getLicenseSecret() {
        // An empty secret reads as null; the field itself must be non-null or isEmpty throws.
        return !licenseSecret.isEmpty() ? licenseSecret : null;
    }

    private static String getOrganization() {
        // Same rule as getLicenseSecret: empty becomes null, and the field must be non-null.
        return !organization.isEmpty() ? organization : null;
    }

    private static boolean isPaused() {
        return paused;
    }

    private static boolean isTrackingActive() {
        // True only while tracking is enabled and not paused; trackingEnabled must be loaded,
        // since it is unboxed.
        return trackingEnabled && !paused;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static boolean isBatchMode() {
        return batchMode;
    }

    private static int getSampleInterval() {
        // Unboxed into an int, so the setting must be loaded first; the other primitive-returning
        // getters below work the same way.
        return sampleInterval;
    }

    /**
     * Falls back to a fixed value (with a warning) when the stored value is not one of the two accepted ones.
     */
    private static String getSyncMode() {
        // The check is case-insensitive; any other value is logged and replaced.
        if (!syncMode.equalsIgnoreCase(Application.b(""))
                && !syncMode.equalsIgnoreCase(Application.b(""))) {
            TSLog.logger.warn(TSLog.warn(Application.b("") + syncMode));
            // The replacement overwrites the field in memory only and is not written to
            // preferences.
            syncMode = Application.b("");
        }
        return syncMode;
    }

    private static Integer getTimeoutMs() {
        return timeoutMs;
    }

    private static int getRetryCount() {
        return retryCount;
    }

    private static boolean isStationary() {
        return stationary;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static long getLastHeartbeat() {
        return lastHeartbeat;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static long getStartTime() {
        return startTime;
    }

    private static long getStopTime() {
        return stopTime;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static Integer getMaxLocationAge() {
        return maxLocationAge;
    }

    private static boolean isStartOnBoot() {
        return startOnBoot;
    }

    private static boolean isSchedulingEnabled() {
        return schedulingEnabled;
    }

    private static boolean isActivityRecognition() {
        return activityRecognition;
    }

    private static boolean isMotionDetection() {
        return motionDetection;
    }

    private static boolean isFastMode() {
        return fastMode;
    }

    private static boolean isRestartOnCrash() {
        return restartOnCrash;
    }

    private static boolean isAutoSync() {
        return autoSync;
    }

    private static Integer getLocationCount() {
        return locationCount;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static ArrayList<Integer> getAllowedPriorities() {
        return allowedPriorities;
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static long getLastFixTime() {
        return lastFixTime;
    }

    private static boolean isAllowBackground() {
        return allowBackground;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static String getNotificationText() {
        return notificationText;
    }

    private static String getNotificationChannel() {
        return notificationChannel;
    }

    private static String getDefaultTag() {
        return defaultTag;
    }

    /**
     * The custom tag when set, otherwise the default tag.
     */
    private static String getEffectiveTag() {
        // An empty customTag falls back to defaultTag; customTag must be non-null.
        return !customTag.isEmpty() ? customTag : defaultTag;
    }

    private static String getUserAgent() {
        return userAgent;
    }

    private static boolean isLogEnabled() {
        return logEnabled;
    }

    private static Integer getMaxCount() {
        return maxCount;
    }

    private static boolean isLimitActive() {
        // Example: limitEnabled true with maxCount 0 gives false; with maxCount 50 it gives true.
        return limitEnabled && maxCount.intValue() != 0;
    }

    private static Integer getMinAccuracy() {
        return minAccuracy;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static String getOrganizationName() {
        return organizationName;
    }

    private static String getDeviceToken() {
        return deviceToken;
    }

    private static Integer getHeartbeatCount() {
        return heartbeatCount;
    }

    private static Float getRatio() {
        return ratio;
    }

    private static Integer getSampleCount() {
        return sampleCount;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    private static boolean isDebugFlag() {
        return debugFlag;
    }

    private static boolean isOfflineMode() {
        return offlineMode;
    }

    private static boolean isScheduled() {
        return scheduled;
    }

    private static String getEnvironment() {
        return environment;
    }

    private static boolean isEnvironmentMatch() {
        // Case-insensitive comparison; environment must be non-null.
        return environment.equalsIgnoreCase(Application.b(""));
    }

    private static boolean isScalingDisabled() {
        return scalingDisabled;
    }

    private static float getDistanceFilter() {
        return distanceFilter;
    }

    private static float getScaleFactor() {
        return scaleFactor;
    }

    private static boolean isSyncPending() {
        return syncPending;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static JSONObject getDefaultsJson() {
        return defaultsJson;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static JSONObject getOverridesJson() {
        return overridesJson;
    }

    private static String getAccountId() {
        String value = accountId;
        // A null accountId is replaced by a fixed fallback string rather than returned as null.
        return value == null ? Application.b("") : value;
    }
}
