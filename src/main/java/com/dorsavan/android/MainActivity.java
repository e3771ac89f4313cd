/*
 * Hosts the Capacitor WebView and wires native helpers into it. It creates the microphone, camera
 * and Alipay plugin objects; once a WebView exists in the view tree, it registers them as
 * JavaScript interfaces and replaces the WebView's chrome and view clients. Because the WebView
 * may not exist yet at onCreate, injection is posted at a series of delays and repeated on resume
 * until chromeClientSet becomes true. Back presses go through the WebView history, with a
 * double-press exit on major screens. Camera and gallery results reach the camera plugin through
 * startActivityForResult and the request code.
 */
package com.dorsavan.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URI;

public class MainActivity extends BridgeActivity {
    
    private static final String TAG = "MainActivity";
    /**
     * The two codes must differ so that onActivityResult can route each result to the matching
     * plugin handler.
     */
    private static final int REQUEST_CAMERA = 1001;
    private static final int REQUEST_GALLERY = 1002;
    
    private NativeMicPlugin nativeMicPlugin;
    private NativeCameraPlugin nativeCameraPlugin;
    private AlipayPlugin alipayPlugin;
    /**
     * Becomes true after the first successful client injection. Later attempts still add the
     * interfaces again but skip replacing the clients.
     */
    private boolean chromeClientSet = false;
    
    /**
     * Time of the last back press on a major screen. Its starting value of 0 makes the first press
     * always fall outside the 2-second window.
     */
    private long lastBackPressTime = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Lay out the content inside the system bar insets.
        getWindow().getDecorView().setFitsSystemWindows(true);
        
        // 创建原生录音插件
        nativeMicPlugin = new NativeMicPlugin(this);
        
        // 创建原生拍照/相册插件
        nativeCameraPlugin = new NativeCameraPlugin(this);
        
        // 创建支付宝插件
        alipayPlugin = new AlipayPlugin(this);
        
        // Route the Android back gesture through the WebView history; on major
        // screens a second press within 2s exits the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The WebView is searched for on every press rather than cached, because it may
                // appear only after onCreate.
                WebView webView = findWebView();
                if (webView == null) {
                    // Disabling this callback before calling onBackPressed lets the dispatcher
                    // fall through to the default handling instead of re-entering this method.
                    // Re-enabling it keeps the interception for the next press.
                    setEnabled(false);
                    MainActivity.this.onBackPressed();
                    setEnabled(true);
                    return;
                }

                // Determine the current path (strip query/hash)
                String url = webView.getUrl();
                if (url == null) {
                    setEnabled(false);
                    MainActivity.this.onBackPressed();
                    setEnabled(true);
                    return;
                }

                String path;
                try {
                    URI uri = new URI(url.split("[?#]")[0]);
                    path = uri.getPath();
                    if (path == null || path.isEmpty()) path = "/";
                } catch (Exception e) {
                    path = "/";
                }

                // Root and the main tab screens count as major screens.
                boolean isMajorScreen = path.equals("/") ||
                    path.endsWith("/textbook") ||
                    path.endsWith("/readwrite") ||
                    path.endsWith("/profile");
                if (isMajorScreen) {
                    long now = System.currentTimeMillis();
                    // A press 1500 ms after the toast exits, while one 2500 ms later only restarts
                    // the window and shows the toast again.
                    if (now - lastBackPressTime < 2000) {
                        // Second press within 2s — exit app
                        setEnabled(false);
                        MainActivity.this.onBackPressed();
                        setEnabled(true);
                    } else {
                        lastBackPressTime = now;
                        Toast.makeText(MainActivity.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // WebView history is empty but path isn't a major screen —
                    // force-navigate to root
                    String base = url.split("/")[0] + "//" + url.split("/")[2] + "/";
                    webView.loadUrl(base);
                }
            }
        });
        
        // 请求运行时权限
        requestRuntimePermissions();
        
        // 延迟注入 JavascriptInterface 和 WebChromeClient
        // WebView 可能尚未创建，因此多次延迟重试
        injectChromeClient(0);
        // Each delay is counted from now rather than chained, so the last attempt runs about 5 s
        // after onCreate.
        injectChromeClient(100);
        injectChromeClient(300);
        injectChromeClient(600);
        injectChromeClient(1000);
        injectChromeClient(2000);
        injectChromeClient(3000);
        injectChromeClient(5000);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where every onCreate attempt ran before the WebView appeared.
        if (!chromeClientSet) {
            injectChromeClient(0);
            injectChromeClient(100);
        }
    }
    
    /**
     * 注入 JavascriptInterface 和 WebChromeClient
     */
    private void injectChromeClient(long delay) {
        // Posted to the main looper because WebView methods must be called on the UI thread. The
        // captured delay is used only in the log messages.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                WebView webView = findWebView();
                if (webView != null) {
                    // 注册原生录音 JavascriptInterface
                    webView.addJavascriptInterface(nativeMicPlugin, "NativeMic");
                    Log.d(TAG, "NativeMic 接口已注册 (delay=" + delay + "ms)");
                    
                    // 注册原生拍照/相册 JavascriptInterface
                    webView.addJavascriptInterface(nativeCameraPlugin, "NativeCamera");
                    Log.d(TAG, "NativeCamera 接口已注册 (delay=" + delay + "ms)");
                    
                    // 注册支付宝插件
                    // 前端通过 window.AlipayBridge.pay(orderStr) 调用
                    webView.addJavascriptInterface(alipayPlugin, "AlipayBridge");
                    Log.d(TAG, "AlipayBridge 接口已注册 (delay=" + delay + "ms)");
                    
                    // Only the first successful attempt reaches the client setup below.
                    if (chromeClientSet) return;
                    
                    // 注入 WebChromeClient，授予应用自身页面的权限请求
                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onPermissionRequest(PermissionRequest request) {
                            Log.d(TAG, "WebView 权限请求: " + String.join(", ", request.getResources()) + " origin=" + request.getOrigin());
                            // Grants every requested resource, such as camera or microphone
                            // capture, only when the origin matches the app's local URL; all other
                            // origins are denied.
                            if (isAppOrigin(request.getOrigin())) {
                                request.grant(request.getResources());
                            } else {
                                Log.w(TAG, "拒绝非应用页面的权限请求: " + request.getOrigin());
                                request.deny();
                            }
                        }
                    });
                    
                    // 拦截支付宝链接，alipays:// 跳转到支付宝 APP
                    webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            // Subclassing BridgeWebViewClient keeps its other callbacks; only URL
                            // overriding is changed here.
                            String url = request.getUrl().toString();
                            Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                            
                            // 处理 alipays:// scheme
                            if (url.startsWith("alipays://")) {
                                Log.d(TAG, "支付宝 APP scheme，跳转到支付宝 APP");
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                                    // If no app handles the scheme, startActivity throws and the
                                    // error is only logged; the URL is still reported as handled.
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Log.e(TAG, "无法打开支付宝 APP: " + e.getMessage());
                                }
                                return true; // 已处理，不在 WebView 内加载
                            }
                            
                            // 支付宝网页 URL 在 WebView 内加载
                            if (url.contains("alipay.com") || url.contains("alipay.cn")) {
                                Log.d(TAG, "支付宝网页 URL，保持在 WebView 内");
                                view.loadUrl(url);
                                return true;
                            }
                            
                            // Returning false lets the WebView load the URL itself.
                            return false; // 其他 URL 正常处理
                        }
                    });
                    
                    // The flag is set only after both clients are installed. An exception before
                    // this point leaves it false, so a later attempt tries again.
                    chromeClientSet = true;
                    Log.d(TAG, "WebChromeClient + WebViewClient 注入成功 (delay=" + delay + "ms)");
                } else {
                    Log.d(TAG, "WebView 未找到 (delay=" + delay + "ms)");
                }
            } catch (Exception e) {
                // Failures are logged at debug level only; the next scheduled attempt, or the next
                // onResume, tries again.
                Log.d(TAG, "注入失败: " + e.getMessage());
            }
        }, delay);
    }
    
    private WebView findWebView() {
        // The search starts at the decor view, so any WebView in the window can be found.
        View decorView = getWindow().getDecorView();
        return findWebViewInView(decorView);
    }
    
    boolean isAppOrigin(Uri origin) {
        if (origin == null || getBridge() == null) return false;
        String appUrl = getBridge().getLocalUrl();
        if (appUrl == null) return false;
        Uri app = Uri.parse(appUrl);
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(app.getScheme())
            && origin.getAuthority() != null && origin.getAuthority().equalsIgnoreCase(app.getAuthority());
    }
    
    /**
     * A depth-first walk that returns the first WebView found in child order, or null when the
     * tree has none.
     */
    private WebView findWebViewInView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                WebView wv = findWebViewInView(vg.getChildAt(i));
                if (wv != null) return wv;
            }
        }
        return null;
    }
    
    /**
     * 请求运行时权限
     * Android 6.0+ 需要在运行时显式请求危险权限
     */
    private void requestRuntimePermissions() {
        String[] permissions = {
            Manifest.permission.RECORD_AUDIO,   // 麦克风
            Manifest.permission.CAMERA           // 相机
        };
        
        boolean needRequest = false;
        // A single missing permission is enough to request both permissions together.
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequest = true;
                break;
            }
        }
        
        if (needRequest) {
            Log.d(TAG, "请求运行时权限: 麦克风 + 相机");
            ActivityCompat.requestPermissions(this, permissions, 100);
        } else {
            Log.d(TAG, "运行时权限已全部授予");
        }
    }
    
    /**
     * 启动相机 Intent
     */
    public void startCameraIntent(Intent intent) {
        Log.d(TAG, "启动相机 Intent");
        try {
            // If launching fails, for example because no activity handles the intent, the plugin
            // is still given a cancelled result.
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            Log.e(TAG, "启动相机失败: " + e.getMessage(), e);
            nativeCameraPlugin.handleCameraResult(Activity.RESULT_CANCELED);
        }
    }
    
    /**
     * 启动相册 Intent
     */
    public void startGalleryIntent(Intent intent) {
        Log.d(TAG, "启动相册 Intent");
        try {
            // As with the camera, a failed launch is reported as cancelled, with null data.
            startActivityForResult(intent, REQUEST_GALLERY);
        } catch (Exception e) {
            Log.e(TAG, "启动相册失败: " + e.getMessage(), e);
            nativeCameraPlugin.handleGalleryResult(Activity.RESULT_CANCELED, null);
        }
    }
    
    /**
     * 处理相机/相册返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass call runs first for every result; request codes other than the two below
        // are left to it.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        
        if (requestCode == REQUEST_CAMERA) {
            nativeCameraPlugin.handleCameraResult(resultCode);
        } else if (requestCode == REQUEST_GALLERY) {
            nativeCameraPlugin.handleGalleryResult(resultCode, data);
        }
    }
}
