package com.dorsavan.android;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, as the host, launches MainActivity through the real manifest and
 * classes, with Android's log shown, and tells what came up. Run by the README's start command
 * (mvn -q test -Dtest=StartApp); the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MainActivity activity = Host.start();
        WebView webView = Host.webView(activity);
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[] {"NativeMic", "NativeCamera", "AlipayBridge"}) {
            System.out.println("window." + name + ": " + Host.bridge(activity, name).getClass().getName());
        }
    }
}
