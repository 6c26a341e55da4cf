/*
 * Stands in for WebView and OkHttp calls made from the com.uservoice.uservoicesdk SDK. The WebView
 * methods log and report the URL or inline data under that SDK name before forwarding to the real
 * WebView. The OkHttp methods carry a NetworkBridge.RequestInfo through the shared NetworkBridge.b
 * table, keyed by identity hash codes. The execute method files the entry under the Request's
 * code, and the body method looks the entry up by the Response's code and re-files it under the
 * ResponseBody's code.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.AdNetworkConfiguration;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.SafeDKWebAppInterface;
import com.safedk.android.utils.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * support UserVoice SDK SafeDkWebviews
 *     key: com.uservoice.uservoicesdk
 */
public class UserVoiceNetworkBridge {
    private static final String SafeDKNETWORK_TAG = "SafeDKNetwork";

    public static void webviewLoadUrl(WebView targetInstance, String url) {
        Logger.d("UserVoiceNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/UserVoiceNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        String sdkName = "com.uservoice.uservoicesdk";
        Logger.d(SafeDKNETWORK_TAG, "webviewLoadUrl. url: " + url + ", WebView address : " + targetInstance.toString());
        NetworkBridge.logWebviewLoadURLRequest(sdkName, targetInstance, url);
        AdNetworkDiscovery adNetworkDiscovery = CreativeInfoManager.g(sdkName);
        if (adNetworkDiscovery != null && adNetworkDiscovery.d().b(AdNetworkConfiguration.USE_WEBVIEW_LOADURL_AS_RESOURCE_LOADED_INDICATION)) {
            CreativeInfoManager.a(url, sdkName, targetInstance, sdkName);
        }
        SafeDKWebAppInterface.a(sdkName, targetInstance, url);
        targetInstance.loadUrl(url);
    }

    /**
     * Unlike webviewLoadUrl, no configuration check gates the reporting here, and the raw data
     * string rather than a URL is passed on each call.
     */
    public static void webviewLoadData(WebView targetInstance, String data, String mimeType, String encoding) {
        Logger.d("UserVoiceNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/UserVoiceNetworkBridge;->webviewLoadData(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        String sdkName = "com.uservoice.uservoicesdk";
        Logger.d(SafeDKNETWORK_TAG, "webviewLoadData invoked, WebView address : " + targetInstance.toString() + ", data="+data);
        CreativeInfoManager.a(sdkName, data, targetInstance, sdkName);
        SafeDKWebAppInterface.a(sdkName, targetInstance, data);
        targetInstance.loadData(data, mimeType, encoding);
    }

    public static Response okhttp3CallExecute(Call targetInstance) throws IOException {
        Logger.d("UserVoiceNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/UserVoiceNetworkBridge;->okhttp3CallExecute(Lokhttp3/Call;)Lokhttp3/Response;");
        // All bookkeeping sits inside a try so that a failure is only logged; execute still runs,
        // and an IOException from it reaches the caller unchanged.
        try {
            Request request = targetInstance.request();
            // identityHashCode keys by object identity, not equals, so two equal requests get
            // separate entries; distinct objects can still share a code and then overwrite each
            // other's entry.
            int requestId = System.identityHashCode(request);
            String url = request.url().toString();

            // An entry already stored under this id is reused and given the URL through its a
            // method; otherwise a new one is created with the SDK name and URL.
            NetworkBridge.RequestInfo requestInfo = NetworkBridge.b.get(requestId);
            if (requestInfo == null) {
                requestInfo = new NetworkBridge.RequestInfo("com.uservoice.uservoicesdk", url);
            } else {
                requestInfo.a(url);
            }

            // The entry is put back even when it was found, so after this line the table holds it
            // under this request's id.
            NetworkBridge.b.put(requestId, requestInfo);
            Logger.d(SafeDKNETWORK_TAG, "retrofitCall_execute request id:" + requestId + ", RequestInfo:" + requestInfo);
        } catch (Throwable e) {
            Logger.d(SafeDKNETWORK_TAG, "retrofit|okhttp3 okhttp3.Call execute error " + e.getMessage());
        }

        return targetInstance.execute();
    }

    public static ResponseBody okhttp3Response_body(Response targetInstance) {
        Logger.d("UserVoiceNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/UserVoiceNetworkBridge;->okhttp3Response_body(Lokhttp3/Response;)Lokhttp3/ResponseBody;");

        // body() is read before the bookkeeping and returned whatever happens in the try, so a
        // tracking failure never changes what the caller gets.
        ResponseBody result = targetInstance.body();

        try {
            int responseId = System.identityHashCode(targetInstance);
            // remove rather than get, so each entry sits under one key at a time; a second body()
            // call on the same Response finds nothing and logs a skip.
            NetworkBridge.RequestInfo requestInfo = NetworkBridge.b.remove(responseId);

            Logger.d(SafeDKNETWORK_TAG, "retrofitokhttp3Response_body response id "+ responseId + ", info " + requestInfo);

            if (requestInfo != null) {
                // If body() returned null, identityHashCode(null) is 0, so the entry would be
                // filed under key 0.
                int responseBodyId = System.identityHashCode(result);

                NetworkBridge.b.put(responseBodyId, requestInfo);
                Logger.d(SafeDKNETWORK_TAG, "retrofitokhttp3Response_body, removing response Id:" + responseId +
                        ", adding  responseBodyId:" + responseBodyId + ", RequestInfo:" + requestInfo);
            } else {
                //unmapped response
                Logger.d(SafeDKNETWORK_TAG, "retrofitokhttp3Response_body, skipping response Id:" + responseId);
            }
        } catch (Throwable e) {
            Logger.d(SafeDKNETWORK_TAG, "retrofitokhttp3Response_body error " + e.getMessage());
        }
        return result;
    }

}
