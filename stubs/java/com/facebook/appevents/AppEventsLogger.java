// Plain stand-in for the Facebook SDK's AppEventsLogger (not the real thing), used because the
// real Facebook SDK can't be had here.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    /**
     * Only logs; no events leave the device here.
     */
    public static void activateApp(Application application, String applicationId) {
        // Unlike the SDK, this starts no session tracking.
        Log.d(TAG, "activateApp " + applicationId);
    }
}
