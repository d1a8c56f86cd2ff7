// Plain stand-in for Google Play services' AdvertisingIdClient (not the real thing), used because
// the real Play services library can't be had here.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

/**
 * The id is a random UUID made once per device and kept in SharedPreferences.
 */
public class AdvertisingIdClient {
    private static final String PREFS_NAME = "advertising_id_stand_in";
    private static final String KEY_ID = "advertising_id";

    /**
     * Unlike the Play services Info, there is no isLimitAdTrackingEnabled().
     */
    public static final class Info {
        private final String advertisingId;

        Info(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }

    /**
     * Like the real one, it must not run on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("the advertising id is not read on the main thread");
        }
        if (context == null) {
            throw new IOException("context is null");
        }
        // Play services can also throw GooglePlayServicesNotAvailableException, and its id can be
        // reset by the user; this stub never resets it.
        return new Info(getOrCreateId(context));
    }

    private static synchronized String getOrCreateId(Context context) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            if (!prefs.edit().putString(KEY_ID, id).commit()) {
                throw new IOException("could not store the advertising id");
            }
        }
        return id;
    }
}
