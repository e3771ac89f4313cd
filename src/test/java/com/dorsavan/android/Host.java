package com.dorsavan.android;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device: a WebView package is installed, then the host launches MainActivity. */
final class Host {
    private Host() {}

    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** The object that the page reaches as window.NAME. */
    static Object bridge(MainActivity activity, String name) {
        return shadowOf(webView(activity)).getJavascriptInterface(name);
    }
}
