// Stand-in for an ad attribution SDK (the served one needs a library that is not served): only the
// members the app calls, written from its callers. Receives attribution results; this stand-in has no
// attribution service, so it never calls them.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
