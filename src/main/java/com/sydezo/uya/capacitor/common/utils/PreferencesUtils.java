package com.sydezo.uya.capacitor.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the SharedPreferences file "CapacitorStorage", the store the web layer fills
 * through Capacitor's Preferences API (keys unprefixed).
 */
public class PreferencesUtils {

    private static final String STORE_NAME = "CapacitorStorage";

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    private PreferencesUtils(Context context) {
        preferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static PreferencesUtils create(Context context) {
        return new PreferencesUtils(context);
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Staged until commit().
     */
    public PreferencesUtils addString(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    public boolean commit() {
        return editor.commit();
    }
}
