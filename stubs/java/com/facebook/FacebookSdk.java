// Plain stand-in for the Facebook SDK's FacebookSdk (not the real thing), used because the real
// Facebook SDK can't be had here.
package com.facebook;

import android.content.Context;

/**
 * Only records the application id and the initialised state.
 */
public final class FacebookSdk {
    private static volatile String applicationId;
    private static volatile Context applicationContext;
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static synchronized void sdkInitialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        initialized = true;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
