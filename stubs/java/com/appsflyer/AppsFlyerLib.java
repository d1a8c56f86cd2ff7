// Plain stand-in for the AppsFlyer SDK's AppsFlyerLib (not the real thing), used because the real
// AppsFlyer SDK and servers can't be had here.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * startTracking reports an organic install to the listener given to init (synchronously, on the
 * calling thread). trackEvent keeps the events in memory, in order.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final String PREFS_NAME = "appsflyer_stand_in";
    private static final String KEY_LAUNCHED = "launched_before";

    /**
     * One event given to trackEvent.
     */
    public static final class TrackedEvent {
        private final String name;
        private final Map<String, Object> values;

        TrackedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        public String getName() {
            return name;
        }

        /**
         * A copy of the values given, or null when none were.
         */
        public Map<String, Object> getValues() {
            return values;
        }
    }

    private static volatile AppsFlyerLib instance;

    /**
     * This list, TrackedEvent and getTrackedEvents have no counterpart in AppsFlyerLib, which
     * sends events to its servers rather than keeping them.
     */
    private final List<TrackedEvent> trackedEvents = new ArrayList<TrackedEvent>();
    private volatile AppsFlyerConversionListener conversionListener;
    private volatile boolean debugLog;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        if (instance == null) {
            synchronized (AppsFlyerLib.class) {
                if (instance == null) {
                    instance = new AppsFlyerLib();
                }
            }
        }
        return instance;
    }

    /**
     * devKey and context are ignored here; AppsFlyer uses the dev key to identify the app to its
     * servers.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        return this;
    }

    /**
     * Nothing is sent and no attribution is looked up, so every install reads as organic, whereas
     * AppsFlyer asks its servers and answers later.
     */
    public void startTracking(Application application, String devKey) {
        AppsFlyerConversionListener listener = conversionListener;
        if (listener == null) {
            return;
        }
        long firstInstallTime;
        try {
            firstInstallTime = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            listener.onInstallConversionFailure("package not found: " + e.getMessage());
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        Map<String, String> data = new HashMap<String, String>();
        data.put("af_status", "Organic");
        data.put("media_source", "organic");
        data.put("install_time", format.format(new Date(firstInstallTime)));
        data.put("click_time", null);
        data.put("is_first_launch", String.valueOf(takeFirstLaunch(application)));
        if (debugLog) {
            Log.d(TAG, "conversion data: " + data);
        }
        listener.onInstallConversionDataLoaded(data);
    }

    public void setDebugLog(boolean shouldEnable) {
        debugLog = shouldEnable;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = eventValues == null ? null : new HashMap<String, Object>(eventValues);
        synchronized (trackedEvents) {
            trackedEvents.add(new TrackedEvent(eventName, values));
        }
        if (debugLog) {
            Log.d(TAG, "trackEvent " + eventName + " " + values);
        }
    }

    /**
     * The events given to trackEvent so far, oldest first.
     */
    public List<TrackedEvent> getTrackedEvents() {
        synchronized (trackedEvents) {
            return Collections.unmodifiableList(new ArrayList<TrackedEvent>(trackedEvents));
        }
    }

    // True only the first time on this device; the mark is kept in SharedPreferences.
    private static synchronized boolean takeFirstLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean first = !prefs.getBoolean(KEY_LAUNCHED, false);
        if (first) {
            prefs.edit().putBoolean(KEY_LAUNCHED, true).commit();
        }
        return first;
    }
}
