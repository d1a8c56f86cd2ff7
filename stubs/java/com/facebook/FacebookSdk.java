// Plain stand-in for the Facebook SDK's FacebookSdk (not the real thing), used because the real
// Facebook SDK can't be had here.
package com.facebook;

import android.content.Context;

/**
 * Nothing to set up: the stand-in's login needs neither the app id nor the context.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Unlike Facebook's, nothing here requires these calls first.
     */
    public static void setApplicationId(String id) {
    }

    public static void sdkInitialize(Context context) {
    }
}
