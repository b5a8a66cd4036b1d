package com.obvifen.ui.activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.ServerSession;
import com.obvifen.ble.BleManager2;
import com.obvifen.common.UploadState;
import com.obvifen.localdb.action.DbManager;
import com.obvifen.utils.FirmwareUpdateUtil;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Robolectric keeps one class loader for all tests, so the singletons of an earlier test would
 * outlive its application: this drops them, as a new process of the app starts without them.
 */
final class FreshApp {

    private FreshApp() {
    }

    /**
     * Call this first in a test, before any session, rig or activity, so they all build on fresh
     * singletons.
     */
    static void start() throws Exception {
        Field instance = BleManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        BleManager2 old = (BleManager2) instance.get(null);
        if (old != null) {
            // the old process's link and polls end with it
            old.stopPolling();
            if (old.currentDevice != null) {
                old.disconnectBle();
            }
            // The default EventBus is itself static and would keep delivering the new test's
            // events to the old manager.
            if (EventBus.getDefault().isRegistered(old)) {
                EventBus.getDefault().unregister(old);
            }
        }
        // Cleared only after the old manager is wound down, so the next getInstance builds a new
        // one.
        instance.set(null, null);
        // Dropping the session makes the database open again for the new application.
        setStatic(DbManager.class, "daoSession", null);
        setStatic(FirmwareUpdateUtil.class, "instance", null);
        // Upload progress goes back to the values a new process starts with, so no upload seems to
        // be running.
        UploadState.ECG_ID = 0L;
        UploadState.ECG_TOTAL = 0L;
        UploadState.ECG_PACKAGE_INDEX = 0L;
        UploadState.isUploading = false;
    }

    /** What the API stand-in answers the signed-in account for a GET of the path. */
    static JsonElement get(ServerSession session, String path) throws Exception {
        Request get = new Request.Builder().header("Authorization", session.token)
                .url("http://" + session.servers.apiAddress() + path).build();
        // The reply body must be JSON, otherwise parsing throws.
        return new JsonParser().parse(new OkHttpClient().newCall(get).execute().body().string());
    }

    /**
     * Writes a static field whether it is private or not. The field must be declared on the given
     * class itself.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
