package com.obvifen.ui.component;

import java.io.IOException;

import hosts.obvifen.ObviFenServers;

/**
 * Robolectric uses this in place of LienApplication in every test: the stand-in servers start, and
 * the app's server settings point at them, before any app code reads them, so no test reaches the
 * hosts the code names.
 */
public class TestLienApplication extends LienApplication {

    @Override
    public void onCreate() {
        try {
            // The servers start before super.onCreate so the app's first reads of its server
            // settings already find them. If they cannot start, the application fails to start.
            ObviFenServers.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
