// Plain stand-in for the AppsFlyer SDK's AppsFlyerConversionListener (not the real thing), used
// because the real AppsFlyer SDK can't be had here.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
