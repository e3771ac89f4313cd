/*
 * Checks how PermissionWebView wraps the chrome client set on it: the client the shadow holds is
 * the view's own, not the one the test passed. Permission requests from the app origin end up
 * granted even though the test's client denies every request, while requests from other origins
 * reach that client. Every other callback is passed on with its arguments and return value, which
 * the test client records in calls in order. With no client set, a geolocation prompt is still
 * answered, with allow and no retain.
 */
package com.dorsavan.android;

import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionWebViewTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    public void grantsTheAppsPermissionRequestsAndHandsTheRestToTheClientSet() {
        MainActivity activity = Host.start();
        // Built on the activity so getBridge supplies the app origin; the second test uses the
        // bare application.
        PermissionWebView webView = new PermissionWebView(activity);
        webView.setWebChromeClient(new WebChromeClient() {
            // This client denies every request, so own ending up granted shows the view grants the
            // app origin's requests itself.
            @Override public void onPermissionRequest(android.webkit.PermissionRequest request) { request.deny(); }
            @Override public void onProgressChanged(WebView view, int newProgress) { calls.add("progress " + newProgress); }
            @Override public void onReceivedTitle(WebView view, String title) { calls.add("title " + title); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                calls.add("geolocation " + origin);
            }
            @Override public void onShowCustomView(View view, CustomViewCallback callback) { calls.add("fullscreen"); }
            @Override public boolean onConsoleMessage(ConsoleMessage message) { return calls.add("console " + message.message()); }
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return calls.add("window");
            }
        });
        // The client read back is the one the view installed, so each call below goes through its
        // forwarding.
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        MainActivityTest.PagePermissionRequest own = new MainActivityTest.PagePermissionRequest(activity.getBridge().getLocalUrl());
        MainActivityTest.PagePermissionRequest other = new MainActivityTest.PagePermissionRequest("https://example.com");
        client.onPermissionRequest(own);
        client.onPermissionRequest(other);
        assertArrayEquals(own.getResources(), own.granted);
        assertTrue(other.denied);

        client.onProgressChanged(webView, 40);
        client.onReceivedTitle(webView, "课本");
        client.onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> calls.add("allowed"));
        client.onShowCustomView(webView, () -> {});
        // Both booleans come back true because List.add returns true, showing the wrapper returns
        // the client's answer.
        assertTrue(client.onConsoleMessage(new ConsoleMessage("ready", "https://localhost/", 1, ConsoleMessage.MessageLevel.LOG)));
        assertTrue(client.onCreateWindow(webView, false, true, null));
        // Order and arguments must match exactly, so each callback reached the client once with
        // what was passed.
        assertEquals(List.of("progress 40", "title 课本", "geolocation https://example.com", "fullscreen", "console ready", "window"), calls);
    }

    @Test
    public void withNoClientGeolocationIsAllowed() {
        PermissionWebView webView = new PermissionWebView(RuntimeEnvironment.getApplication());
        // Setting null still leaves the view's own client installed, and it answers the prompt
        // itself with allow true and retain false.
        webView.setWebChromeClient(null);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> calls.add(origin + " " + allow + " " + retain));
        assertEquals(List.of("https://example.com true false"), calls);
    }
}
