/*
 * Sets up the AppsFlyer library once per process and keeps the first install-attribution payload
 * it reports. Callers get the lazily created singleton and call initialize. That call registers
 * conversionListener, starts tracking on the application, and sets library debug logging to match
 * the SDK's debug flag. When install conversion data later arrives, the listener logs every
 * attribute and passes the map to recordInstallData. That method adds a five-line summary to the
 * shared static installInfo, but only on its first call.
 */
package attribution;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.util.Map;

public class AppsFlyerTracker {

    private static volatile AppsFlyerTracker instance = null;

    private AppsFlyerTracker() {

    }

    /**
     * Double-checked locking: the volatile field makes sure a thread that reads a non-null
     * instance also sees it fully constructed.
     */
    public static AppsFlyerTracker getInstance() {
        if (instance == null) {
            synchronized (AppsFlyerTracker.class) {
                if (instance == null) {
                    instance = new AppsFlyerTracker();
                }
            }
        }
        return instance;
    }

    public void initialize() {
        String appsflyerDevKey = "YOUR_APPSFLYER_DEV_KEY";
        // The same key goes to init and startTracking. conversionListener is an instance field, so
        // it is already assigned whenever initialize runs.
        AppsFlyerLib.getInstance().init(appsflyerDevKey, conversionListener, ContextUtil
                .getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(ContextUtil.getApplication(), appsflyerDevKey);

        SDKLoggerUtil.getLogger().i("******* AppsFlyerLib init is OK *******");
        if (YRGameSDKManager.isIsDebugModel()) {
            // debug模式
            AppsFlyerLib.getInstance().setDebugLog(true);
        } else {
            // release模式
            AppsFlyerLib.getInstance().setDebugLog(false);
        }
    }

    AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

        @Override
        public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            for (String attrName : conversionData.keySet()) {
                Log.d(LOG_TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            }
            // Only the install-conversion path stores anything; onAppOpenAttribution just logs.
            recordInstallData(conversionData);
        }

        @Override
        public void onInstallConversionFailure(String errorMessage) {
            Log.d(LOG_TAG, "error getting conversion data: " + errorMessage);
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> conversionData) {
            for (String attrName : conversionData.keySet()) {
                Log.d(LOG_TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            Log.d(LOG_TAG, "error onAttributionFailure : " + errorMessage);
        }
    };

    private static String LOG_TAG = "AppsFlyer_4.8.13";
    public static String installInfo = "";
    public static int installInfoCount = 0;

    /**
     * 记录安装数据
     */
    public static void recordInstallData(Map<String, String> conversionData) {
        // installInfoCount works as a once-only guard. The first call appends lines such as
        // "Install Type: X" and sets the count to 1, and later calls change nothing. A missing key
        // is joined in as the text "null".
        if (installInfoCount == 0) {
            String af_status = "Install Type: " + conversionData.get("af_status") + "\n";
            String media_source = "Media Source: " + conversionData.get("media_source") + "\n";
            String install_time = "Install Time(GMT): " + conversionData.get("install_time") + "\n";
            String click_time = "Click Time(GMT): " + conversionData.get("click_time") + "\n";
            String is_first_launch = "Is First Launch: " + conversionData.get("is_first_launch") + "\n";
            installInfo = installInfo + af_status + media_source + install_time + click_time + is_first_launch;
            ++installInfoCount;
        }
    }
}
