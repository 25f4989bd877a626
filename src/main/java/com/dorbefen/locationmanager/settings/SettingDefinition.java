package com.dorbefen.locationmanager.settings;

/**
 * One entry of {@link SettingsStore#settingEntries}: a setting's key, type and how it is loaded.
 */
public class SettingDefinition {
    /** The preference key, which is also the name of the SettingsStore field it fills. */
    public String key;
    /** 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array */
    public int type;
    /**
     * The setting's default. Its kind is the one that type names.
     */
    public Object defaultValue;
    /** A SettingsStore method, private or not, called with the value; the field keeps what it returns, else the value; null for none. */
    public String setterName;
    /** The least value accepted; null for no floor. */
    public Object minValue;
    /** Whether a stored value stays when the defaults are written. */
    public boolean keepExisting;
    /** Whether loading a configuration passes this setting by. */
    public boolean skipParse;
}
