/*
 * A WebView that routes every WebChromeClient it is given through a wrapper, so page permission
 * requests are settled in one place. The wrapper grants a request only when the view's context is
 * MainActivity and its isAppOrigin accepts the request origin. It denies all other requests
 * without consulting the supplied client. The other callbacks listed forward to that client when
 * it is non-null; otherwise they return false or do nothing. Callbacks the wrapper does not
 * override use WebChromeClient's own defaults, not the supplied client.
 */
package com.dorsavan.android;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class PermissionWebView extends WebView {
    private static final String TAG = "PermissionWebView";

    public PermissionWebView(Context context) {
        super(context);
    }

    public PermissionWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PermissionWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 覆写 setWebChromeClient — 调用时被拦截，自动包装权限授予逻辑。
     */
    @Override
    public void setWebChromeClient(WebChromeClient webChromeClient) {
        Log.d(TAG, "🔥 setWebChromeClient 被调用，自动包装权限处理");
        // Even a null client gets wrapped, so the permission rule stays in force after a client is
        // cleared.
        super.setWebChromeClient(wrapClient(webChromeClient));
    }

    /**
     * 创建包装后的 WebChromeClient —— 增强 onPermissionRequest，授予应用自身页面的权限请求，
     * 下列其余方法委托给原始 client。
     */
    private WebChromeClient wrapClient(final WebChromeClient original) {
        // Anonymous subclass capturing original; getContext() inside it is this WebView's context.
        return new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.d(TAG, "🔥 WebView 权限请求: " + String.join(", ", request.getResources()));
                // With any context other than MainActivity, every request is denied.
                if (getContext() instanceof MainActivity
                        && ((MainActivity) getContext()).isAppOrigin(request.getOrigin())) {
                    // Grants exactly the resources the page asked for, such as audio and video
                    // capture together, never a subset.
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (original != null) original.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (original != null) original.onReceivedTitle(view, title);
            }

            @Override
            public void onReceivedIcon(WebView view, android.graphics.Bitmap icon) {
                if (original != null) original.onReceivedIcon(view, icon);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     android.webkit.JsResult result) {
                // false tells WebView the dialog was not handled here, so its built-in behaviour
                // applies.
                return original != null
                        ? original.onJsAlert(view, url, message, result)
                        : false;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       android.webkit.JsResult result) {
                return original != null
                        ? original.onJsConfirm(view, url, message, result)
                        : false;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, android.webkit.JsPromptResult result) {
                return original != null
                        ? original.onJsPrompt(view, url, message, defaultValue, result)
                        : false;
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // false tells WebView no chooser was started, so filePathCallback is not kept or
                // called by this code.
                return original != null
                        ? original.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                        : false;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (original != null) original.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                if (original != null) original.onHideCustomView();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // false leaves console messages to WebView's default handling.
                return original != null
                        ? original.onConsoleMessage(consoleMessage)
                        : false;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // With no client, false declines to create the new window.
                return original != null
                        ? original.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                        : false;
            }

            @Override
            public void onCloseWindow(WebView window) {
                if (original != null) original.onCloseWindow(window);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Without a client, geolocation is allowed for the asking origin but not retained,
                // so the same origin prompts again on its next request.
                if (original != null) {
                    original.onGeolocationPermissionsShowPrompt(origin, callback);
                } else {
                    callback.invoke(origin, true, false);
                }
            }
        };
    }
}
