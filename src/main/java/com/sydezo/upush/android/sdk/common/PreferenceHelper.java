/*
 * Wraps the private "upush2" SharedPreferences file with chainable getters and setters. Puts and
 * removes are staged in one editor per instance and take effect only after commitChanges or
 * applyChanges is called.
 */
package com.sydezo.upush.android.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits")
    public PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences("upush2", Context.MODE_PRIVATE);
        // One editor lives as long as the instance, so staged edits pile up until they are
        // committed or applied.
        editor = prefs.edit();
    }

    /**
     * Builds a new helper on each call, so edits staged on one instance are invisible to others
     * until they are applied.
     */
    public static PreferenceHelper getInstance(Context ctx) {
        return new PreferenceHelper(ctx);
    }

    public void commitChanges() {
        // Writes synchronously, while applyChanges writes in the background.
        editor.commit();
    }

    public void applyChanges() {
        editor.apply();
    }

    public String getString(String key, String defaultValue) {
        if (prefs != null) {
            return prefs.getString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public PreferenceHelper removeKey(String key) {
        editor.remove(key);
        return this;
    }

    public PreferenceHelper putString(String key, String value) {
        if (prefs != null) {
            editor.putString(key, value);
        }
        return this;
    }

    public int getInt(String key, int defaultValue) {
        if (prefs != null) {
            return prefs.getInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public PreferenceHelper putInt(String key, int value) {
        if (prefs != null) {
            editor.putInt(key, value);
        }
        return this;
    }
}
