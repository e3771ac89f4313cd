package com.dorsavan.android;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBringsUpBridgePageAndAsksForMissingPermissions() {
        MainActivity activity = Host.start();
        WebView webView = Host.webView(activity);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new Link("https://localhost/"));
        assertEquals("text/html", page.getMimeType());
        // On a fresh start neither permission is held, so both are requested together, audio
        // first.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // After both are granted, a second start requests nothing, so only permissions still
        // missing are asked for.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertNull(shadowOf(Host.start()).getLastRequestedPermission());
    }

    @Test
    public void webViewGetsTheThreeBridgesAndTheClients() {
        MainActivity activity = Host.start();
        assertTrue(Host.bridge(activity, "NativeMic") instanceof NativeMicPlugin);
        assertTrue(Host.bridge(activity, "NativeCamera") instanceof NativeCameraPlugin);
        assertTrue(Host.bridge(activity, "AlipayBridge") instanceof AlipayPlugin);
        // getEnclosingClass returns MainActivity only for classes nested in it, so both clients
        // are the activity's own rather than the WebView's defaults.
        assertEquals(MainActivity.class, shadowOf(Host.webView(activity)).getWebChromeClient().getClass().getEnclosingClass());
        assertEquals(MainActivity.class, shadowOf(Host.webView(activity)).getWebViewClient().getClass().getEnclosingClass());
    }

    @Test
    public void pagePermissionRequestsAreGrantedOnlyForTheAppOrigin() {
        MainActivity activity = Host.start();
        // The bridge's local URL is the app origin; a request from any other origin, such as
        // example.com, is denied outright rather than left pending.
        PagePermissionRequest own = new PagePermissionRequest(activity.getBridge().getLocalUrl());
        PagePermissionRequest other = new PagePermissionRequest("https://example.com");
        shadowOf(Host.webView(activity)).getWebChromeClient().onPermissionRequest(own);
        shadowOf(Host.webView(activity)).getWebChromeClient().onPermissionRequest(other);
        // The grant passes on exactly the resources the page asked for, video and audio capture
        // together.
        assertArrayEquals(own.getResources(), own.granted);
        assertFalse(own.denied);
        assertNull(other.granted);
        assertTrue(other.denied);
    }

    @Test
    public void linksToAlipayAreRoutedOthersLeftToTheWebView() {
        MainActivity activity = Host.start();
        WebView webView = Host.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Drops activities started during launch, so getNextStartedActivity below sees only what
        // the links open.
        shadowOf(activity).clearNextStartedActivities();

        // An alipays: link is handled (true) by starting an ACTION_VIEW intent with the same URI,
        // while the WebView loads nothing and its last URL stays the start page.
        assertTrue(client.shouldOverrideUrlLoading(webView, new Link("alipays://platformapi/startApp?appId=1")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("alipays://platformapi/startApp?appId=1", opened.getDataString());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        // An https link on an Alipay host is handled too, but by loading it in this same WebView
        // rather than in another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, new Link("https://mclient.alipay.com/cashier")));
        assertEquals("https://mclient.alipay.com/cashier", shadowOf(webView).getLastLoadedUrl());

        // Any other link returns false, so the WebView navigates on its own; the client neither
        // loads it nor starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, new Link("https://example.com/page")));
        assertEquals("https://mclient.alipay.com/cashier", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backOnAMajorScreenWarnsThenLeaves() {
        MainActivity activity = Host.start();
        // A textbook path counts as a major screen: the first back press only shows the exit
        // toast, and the second finishes the activity.
        Host.webView(activity).loadUrl("https://localhost/textbook?unit=2");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backElsewhereGoesBackInHistoryOrToTheRoot() {
        MainActivity activity = Host.start();
        WebView webView = Host.webView(activity);
        // With two history entries, back steps to the previous one instead of leaving; the step
        // back is not a new load, so the last loaded URL stays the start page.
        shadowOf(webView).pushEntryToHistory("https://localhost/");
        shadowOf(webView).pushEntryToHistory("https://localhost/lesson/3");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://localhost/", webView.getUrl());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        webView.clearHistory();
        webView.loadUrl("https://localhost/lesson/3#step2");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://localhost/", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * A permission request whose origin the test chooses; grant and deny keep what the client
     * decided, and the class is package-private so PermissionWebViewTest can use it too.
     */
    static class PagePermissionRequest extends PermissionRequest {
        private final Uri origin;
        String[] granted;
        boolean denied;

        PagePermissionRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        /**
         * Asks for video and audio capture together, so a full grant must return both.
         */
        @Override public String[] getResources() {
            return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * A main-frame GET with a user gesture and no headers; the client's routing and interception
     * need only its URL.
     */
    private static class Link implements WebResourceRequest {
        private final Uri url;

        Link(String url) {
            this.url = Uri.parse(url);
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    }
}
