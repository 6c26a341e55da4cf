package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for SafeDK's creative info manager (SafeDK is not served here): the discovery kept per
 * SDK, and the creative resources recorded, one "sdk: resource" line each.
 */
public class CreativeInfoManager {
    public static final Map<String, AdNetworkDiscovery> discoveries = new ConcurrentHashMap<String, AdNetworkDiscovery>();
    public static final List<String> resources = new CopyOnWriteArrayList<String>();

    public static AdNetworkDiscovery g(String sdk) {
        return discoveries.get(sdk);
    }

    public static void a(String resource, String sdk, WebView webView, String dspSdk) {
        resources.add(sdk + ": " + resource);
    }
}
