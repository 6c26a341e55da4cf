/*
 * Robolectric tests of the TapResearch and UserVoice bridges, run against the SafeDK stubs. Each
 * WebView load is expected to reach the WebView unchanged, to leave a NetworkBridge.b entry keyed
 * by the WebView's identity hash and a SafeDKWebAppInterface.loads line, and to add a creative
 * resource only after the SDK has a discovery with the load-url flag set. OkHttp executions are
 * expected to be keyed by the request object, to append repeat urls, to let failures through and
 * to move an entry from a response to its body.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ralvidor.UnityHostExample;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkConfiguration;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.SafeDKWebAppInterface;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkBridgesTest {
    private static final String TAPR = "com.tapr";
    private static final String USERVOICE = "com.uservoice.uservoicesdk";

    private WebView webView;

    @Before
    public void setUp() {
        webView = new WebView(UnityHostExample.startEngine());
        // The maps are static and outlive a single test, so they are emptied here to make every
        // count and isEmpty check start from zero.
        NetworkBridge.b.clear();
        CreativeInfoManager.discoveries.clear();
        CreativeInfoManager.resources.clear();
    }

    private static void discover(String sdk) {
        // AdNetworkConfiguration.b is true only for a stored Boolean.TRUE, so this single flag set
        // to true is what lets later loads be reported as resources.
        Map<String, Boolean> flags = Collections.singletonMap(AdNetworkConfiguration.USE_WEBVIEW_LOADURL_AS_RESOURCE_LOADED_INDICATION, true);
        CreativeInfoManager.discoveries.put(sdk, new AdNetworkDiscovery(new AdNetworkConfiguration(flags)));
    }

    private String recorded() {
        // Fails with a NullPointerException if the bridge stored nothing for this WebView, which
        // makes a missing record fail the test.
        return NetworkBridge.b.get(System.identityHashCode(webView)).toString();
    }

    @Test
    public void tapResearchLoadsAreRecordedThenLoaded() {
        TapResearchNetworkBridge.webviewLoadUrl(webView, "https://survey.example.org/a");

        assertEquals("https://survey.example.org/a", shadowOf(webView).getLastLoadedUrl());
        assertTrue(recorded().contains(TAPR) && recorded().contains("https://survey.example.org/a"));
        assertEquals(TAPR + " https://survey.example.org/a", SafeDKWebAppInterface.loads.get(webView));
        // No discovery is registered yet, so the load must not be reported as a resource.
        assertTrue(CreativeInfoManager.resources.isEmpty());

        discover(TAPR);
        Map<String, String> headers = Collections.singletonMap("X-Survey", "1");
        TapResearchNetworkBridge.webviewLoadUrl(webView, "https://survey.example.org/b", headers);

        assertEquals("https://survey.example.org/b", shadowOf(webView).getLastLoadedUrl());
        assertEquals(headers, shadowOf(webView).getLastAdditionalHttpHeaders());
        // The stub records resources as "sdk: resource", so exactly one line here proves only the
        // post-discovery load was reported.
        assertEquals(Collections.singletonList(TAPR + ": https://survey.example.org/b"), CreativeInfoManager.resources);
    }

    @Test
    public void userVoiceLoadsAreRecordedThenLoaded() {
        UserVoiceNetworkBridge.webviewLoadUrl(webView, "https://help.example.org/");
        assertEquals("https://help.example.org/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(recorded().contains(USERVOICE));
        assertTrue(CreativeInfoManager.resources.isEmpty());

        discover(USERVOICE);
        UserVoiceNetworkBridge.webviewLoadUrl(webView, "https://help.example.org/2");
        assertTrue(CreativeInfoManager.resources.contains(USERVOICE + ": https://help.example.org/2"));

        UserVoiceNetworkBridge.webviewLoadData(webView, "<p>hi</p>", "text/html", "UTF-8");
        assertEquals("<p>hi</p>", shadowOf(webView).getLastLoadData().data);
        assertEquals("text/html", shadowOf(webView).getLastLoadData().mimeType);
        assertEquals(USERVOICE + " <p>hi</p>", SafeDKWebAppInterface.loads.get(webView));
        // The count traces the calls: the first load, made before discovery, adds 0; the second
        // load adds 1; the loadData call adds 1 more, so the total is 2.
        assertEquals(2, CreativeInfoManager.resources.size());
    }

    @Test
    public void okhttpCallsAreRecordedAndExecuted() throws IOException {
        // Port 0 lets the system pick a free loopback port, read back below for the url.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            OkHttpClient client = new OkHttpClient();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ping";
            Request request = new Request.Builder().url(url).build();

            try (Response response = UserVoiceNetworkBridge.okhttp3CallExecute(client.newCall(request))) {
                assertEquals("pong", response.body().string());
            }
            // The entry is keyed by the identity of the Request, not of the Call, so both calls
            // below share it.
            String info = NetworkBridge.b.get(System.identityHashCode(request)).toString();
            assertTrue(info.contains(USERVOICE) && info.contains(url));

            UserVoiceNetworkBridge.okhttp3CallExecute(client.newCall(request)).close();
            // The repeat call appends to the same RequestInfo, so the urls become "url, url" and
            // the map still holds one entry.
            assertTrue(NetworkBridge.b.get(System.identityHashCode(request)).toString().contains(url + ", " + url));
            assertEquals(1, NetworkBridge.b.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void okhttpFailuresReachTheCallerUnchanged() throws IOException {
        int closedPort;
        // Binding and then closing a socket yields a port that has no listener, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Request request = new Request.Builder().url("http://127.0.0.1:" + closedPort + "/").build();

        // The exception must arrive as ConnectException, not wrapped in another type.
        assertThrows(java.net.ConnectException.class,
                () -> UserVoiceNetworkBridge.okhttp3CallExecute(new OkHttpClient().newCall(request)));
        // The request is recorded before execution fails, so the entry remains after the throw.
        assertTrue(NetworkBridge.b.containsKey(System.identityHashCode(request)));
    }

    @Test
    public void responseBodyTakesOverTheResponsesEntry() {
        Request request = new Request.Builder().url("http://127.0.0.1/ping").build();
        Response response = new Response.Builder().request(request).protocol(okhttp3.Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create("pong", null)).build();

        // With no entry for this response the body is returned as is, and nothing is added.
        ResponseBody unmapped = UserVoiceNetworkBridge.okhttp3Response_body(response);
        assertSame(response.body(), unmapped);
        assertTrue(NetworkBridge.b.isEmpty());

        NetworkBridge.RequestInfo info = new NetworkBridge.RequestInfo(USERVOICE, "http://127.0.0.1/ping");
        // Places an entry under the response's identity hash, as a tracked response would carry.
        NetworkBridge.b.put(System.identityHashCode(response), info);
        ResponseBody body = UserVoiceNetworkBridge.okhttp3Response_body(response);

        // The same RequestInfo object now sits under the body's identity hash and the response key
        // is dropped.
        assertSame(info, NetworkBridge.b.get(System.identityHashCode(body)));
        assertFalse(NetworkBridge.b.containsKey(System.identityHashCode(response)));
    }
}
