package com.safedk.android.internal;

import android.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for SafeDK's WebView interface (SafeDK is not served here): it keeps, per WebView, the
 * SDK that loaded it and what it loaded last.
 */
public class SafeDKWebAppInterface {
    public static final Map<WebView, String> loads = new WeakHashMap<WebView, String>();

    public static void a(String sdk, WebView webView, String urlOrData) {
        synchronized (loads) {
            loads.put(webView, sdk + " " + urlOrData);
        }
    }
}
