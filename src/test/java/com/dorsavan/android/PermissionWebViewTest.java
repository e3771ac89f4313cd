package com.dorsavan.android;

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
    private final PermissionWebView webView = new PermissionWebView(RuntimeEnvironment.getApplication());
    private final List<String> calls = new ArrayList<>();

    @Test
    public void grantsPermissionRequestsAndHandsTheRestToTheClientSet() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(android.webkit.PermissionRequest request) { request.deny(); }
            @Override public void onProgressChanged(WebView view, int newProgress) { calls.add("progress " + newProgress); }
            @Override public void onReceivedTitle(WebView view, String title) { calls.add("title " + title); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                calls.add("geolocation " + origin);
            }
        });
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        MainActivityTest.PagePermissionRequest request = new MainActivityTest.PagePermissionRequest("https://example.com");
        client.onPermissionRequest(request);
        assertArrayEquals(request.getResources(), request.granted);
        assertFalse(request.denied);

        client.onProgressChanged(webView, 40);
        client.onReceivedTitle(webView, "课本");
        client.onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> calls.add("allowed"));
        assertEquals(List.of("progress 40", "title 课本", "geolocation https://example.com"), calls);
    }

    @Test
    public void withNoClientGeolocationIsAllowed() {
        webView.setWebChromeClient(null);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> calls.add(origin + " " + allow + " " + retain));
        assertEquals(List.of("https://example.com true false"), calls);
    }
}
