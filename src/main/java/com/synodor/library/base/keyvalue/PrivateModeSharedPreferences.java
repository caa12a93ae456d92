/*
 * Wraps one SharedPreferences object that the constructor opens and changeSharedPreferences may
 * replace at any time; every getter and put reads or writes the file opened last. Puts use commit,
 * so each call blocks until its single value is written.
 */
package com.synodor.library.base.keyvalue;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A private SharedPreferences file that can be switched to another file by name. Each put is
 * written at once.
 */
public class PrivateModeSharedPreferences {
    private final Context context;
    private SharedPreferences preferences;

    public PrivateModeSharedPreferences(Context context, String name) {
        // Prefers the application context so the wrapper does not hold an activity, and falls back
        // to the given context when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        changeSharedPreferences(name);
    }

    public void changeSharedPreferences(String name) {
        // A name with nothing stored yet gives empty preferences, where contains returns false for
        // every key.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        // Reading a key stored as another type, such as a long read by getInt, throws
        // ClassCastException rather than returning defValue.
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
