package com.obvifen.ui.component;

import android.app.Application;

/**
 * The program's application class: gives LienBaseApplication the application context before any
 * screen or service reads it.
 */
public class LienApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // After super.onCreate and before any screen, so every later static
        // getApplicationContext() returns this application.
        LienBaseApplication.init(this);
    }
}
