/*
 * Holds a single process-wide Application in a static field. Both getters return null until
 * setApplication runs, and each later call replaces the stored value.
 */
package com.yr.gamesdk.utils;

import android.app.Application;
import android.content.Context;

/**
 * 持有应用的 Application，游戏的 Application 在使用 SDK 前调用 setApplication
 */
public class ContextUtil {

    private static Application application;

    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getApplicationContext() {
        return application == null ? null : application.getApplicationContext();
    }
}
