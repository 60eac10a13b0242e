/*
 * Wraps one private SharedPreferences file behind a process-wide singleton and gives typed get and
 * put calls for the settings that the activity and the wear listener share. Each put opens an
 * editor, writes one key and commits it synchronously.
 */
package com.caltaro.claphandsphonefinder;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    private SharedPreferences prefs;
    private static PreferenceStore instance;

    private PreferenceStore(Context c) {
        prefs = c.getSharedPreferences("SHARED_CLAPHANDS_PHONE_FINDER", Context.MODE_PRIVATE);
    }

    /**
     * Built lazily on the first call. The Context passed then is used only to open the file, and
     * Contexts passed on later calls are ignored.
     */
    public static PreferenceStore getInstance(Context c) {
        if (instance == null) {
            instance = new PreferenceStore(c);
        }

        return instance;
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() writes to storage before returning, so the value is already persisted when the
        // caller continues, for example into finish().
        editor.commit();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }


    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

}
