/*
 * Stores the plugin's string settings in one private preferences file, through a single shared
 * instance bound to the application context.
 */
package com.soltenor.daishu.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings of the plugin, kept in one preferences file.
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "daishu_ble";
    private static SharedPreferencesUtil instance;
    private final Context appContext;
    private final SharedPreferences sp;

    private SharedPreferencesUtil(Context appContext) {
        this.appContext = appContext;
        sp = appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesUtil getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The instance is rebuilt when the application context differs, and any activity passed in
        // is first reduced to its application context, so no activity is kept alive.
        if (instance == null || instance.appContext != appContext) {
            instance = new SharedPreferencesUtil(appContext);
        }
        return instance;
    }

    /**
     * The value under key, or "" when none is stored.
     */
    public String getSP(String key) {
        return sp.getString(key, "");
    }

    public void putSP(String key, String value) {
        // apply writes to disk asynchronously, but a getSP straight after already sees the new
        // value in memory.
        sp.edit().putString(key, value).apply();
    }
}
