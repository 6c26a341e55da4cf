package com.safedk.android.internal.partials;

import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for SafeDK's network bridge (SafeDK is not served here): the requests it follows, kept
 * by the identity hash of the object that carries them (a request, a response body, a WebView).
 */
public class NetworkBridge {
    public static final Map<Integer, RequestInfo> b = new ConcurrentHashMap<Integer, RequestInfo>();

    public static void logWebviewLoadURLRequest(String sdk, WebView webView, String url) {
        b.put(System.identityHashCode(webView), new RequestInfo(sdk, url));
    }

    /** The SDK that made a request, and the urls it went to, the latest last. */
    public static class RequestInfo {
        private final String sdk;
        private final StringBuilder urls;

        public RequestInfo(String sdk, String url) {
            this.sdk = sdk;
            this.urls = new StringBuilder(url);
        }

        public void a(String url) {
            urls.append(", ").append(url);
        }

        @Override
        public String toString() {
            return "RequestInfo{sdk=" + sdk + ", urls=[" + urls + "]}";
        }
    }
}
