// Plain stand-in for the Facebook SDK's FacebookSdk (not the real thing), used because the real
// Facebook SDK can't be had here.
package com.facebook;

import android.content.Context;

/**
 * Only records the application id and context.
 */
public final class FacebookSdk {
    private static volatile String applicationId;
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
