package com.safedk.android.analytics.brandsafety.creatives;

import java.util.Map;

/**
 * Stand-in for SafeDK's per-network configuration (SafeDK is not served here): named flags.
 */
public class AdNetworkConfiguration {
    public static final String USE_WEBVIEW_LOADURL_AS_RESOURCE_LOADED_INDICATION = "use_webview_loadurl_as_resource_loaded_indication";

    private final Map<String, Boolean> flags;

    public AdNetworkConfiguration(Map<String, Boolean> flags) {
        this.flags = flags;
    }

    public boolean b(String key) {
        return Boolean.TRUE.equals(flags.get(key));
    }
}
