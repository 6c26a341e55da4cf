/*
 * Stands in for the two WebView.loadUrl calls made from the com.tapr library. Each overload logs
 * the URL, reports the load under that library name, and only then forwards the call to the real
 * WebView, so the page starts loading after the reporting is done. The two overloads follow the
 * same steps and differ only in whether extra HTTP headers are passed on.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.AdNetworkConfiguration;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.SafeDKWebAppInterface;
import com.safedk.android.utils.Logger;

import java.util.Map;

/**
 * support TapResearch SafeDkWebviews
 */
public class TapResearchNetworkBridge {
    private static final String SafeDKNETWORK_TAG = "SafeDKNetwork";

    public static void webviewLoadUrl(WebView targetInstance, String url) {
        Logger.d("TapResearchNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/TapResearchNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        String libName = "com.tapr";
        Logger.d(SafeDKNETWORK_TAG, "webviewLoadUrl. url: " + url + ", WebView address : " + targetInstance.toString());
        NetworkBridge.logWebviewLoadURLRequest(libName, targetInstance, url);
        // The lookup result may be null. The load counts as a resource-loaded indication only when
        // it is non-null and d().b(...) returns true for the
        // USE_WEBVIEW_LOADURL_AS_RESOURCE_LOADED_INDICATION flag; otherwise this step is skipped
        // and the load still happens.
        AdNetworkDiscovery adNetworkDiscovery = CreativeInfoManager.g(libName);
        if (adNetworkDiscovery != null && adNetworkDiscovery.d().b(AdNetworkConfiguration.USE_WEBVIEW_LOADURL_AS_RESOURCE_LOADED_INDICATION)) {
            CreativeInfoManager.a(url, libName, targetInstance, libName);
        }
        SafeDKWebAppInterface.a(libName, targetInstance, url);
        // The real load comes last, so the calls above see the URL first; nothing here is wrapped
        // in a try, so an exception from any of them (including a null WebView at toString) stops
        // the load.
        targetInstance.loadUrl(url);
    }

    public static void webviewLoadUrl(WebView targetInstance, String url, Map<String, String> additionalHttpHeaders) {
        Logger.d("TapResearchNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/TapResearchNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;Ljava/util/Map;)V");
        String libName = "com.tapr";
        Logger.d(SafeDKNETWORK_TAG, "webviewLoadUrl. url: " + url  + ", WebView address : " + targetInstance.toString());
        NetworkBridge.logWebviewLoadURLRequest(libName, targetInstance, url);
        AdNetworkDiscovery adNetworkDiscovery = CreativeInfoManager.g(libName);
        if (adNetworkDiscovery != null && adNetworkDiscovery.d().b(AdNetworkConfiguration.USE_WEBVIEW_LOADURL_AS_RESOURCE_LOADED_INDICATION)) {
            CreativeInfoManager.a(url, libName, targetInstance, libName);
        }
        SafeDKWebAppInterface.a(libName, targetInstance, url);
        // The headers map is used only here and is passed to WebView.loadUrl as given.
        targetInstance.loadUrl(url,additionalHttpHeaders);
    }
}
