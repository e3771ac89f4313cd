/*
 * Exposes the Alipay SDK to page JavaScript through reflection, so this class loads and runs even
 * when the SDK library is absent. setSandbox picks the SDK environment through EnvUtils and
 * records the flag that isSandbox reports back. pay builds a PayTask bound to the held Activity,
 * runs its blocking payV2 call, and maps the returned resultStatus to a short status word. Every
 * return path of pay goes through createResult, so JavaScript receives a JSON string with success,
 * status and message keys.
 */
package com.dorsavan.android;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付宝支付插件
 * 通过 JavascriptInterface 给 WebView 提供原生支付宝调用能力
 * 
 * 使用方式：前端 JS 调用 window.AlipayBridge.pay(orderStr)
 */
public class AlipayPlugin {
    private static final String TAG = "AlipayPlugin";
    
    /**
     * Activity the PayTask is constructed with; the constructor accepts null here, and pay rejects
     * it later before touching the SDK.
     */
    private Activity activity;
    /**
     * Updated by setSandbox before the SDK call is attempted, so it holds the last requested
     * environment even when switching the SDK environment fails.
     */
    private boolean isSandbox = false; // 默认正式环境
    
    public AlipayPlugin(Activity activity) {
        this.activity = activity;
        Log.d(TAG, "=== AlipayPlugin 构造器 ===");
        Log.d(TAG, "Activity: " + (activity != null ? activity.getClass().getName() : "null"));
        Log.d(TAG, "默认环境: " + (isSandbox ? "沙箱环境" : "正式环境") + "（isSandbox=" + isSandbox + "）");
    }
    
    /**
     * 设置沙箱环境（在调用支付前调用）
     */
    @JavascriptInterface
    public void setSandbox(boolean sandbox) {
        this.isSandbox = sandbox;
        Log.d(TAG, "=== setSandbox() 被调用 ===");
        Log.d(TAG, "设置环境: " + (sandbox ? "沙箱环境" : "正式环境"));
        
        try {
            // Looking the class up by name means a missing SDK shows up as ClassNotFoundException
            // in the catch below, instead of breaking the loading of this plugin.
            Class<?> envUtilsClass = Class.forName("com.alipay.sdk.app.EnvUtils");
            Log.d(TAG, "✅ EnvUtils 类加载成功");
            
            // The $ separator is the JVM binary name of a nested type; Class.forName needs it
            // rather than a dot.
            Class<?> envEnumClass = Class.forName("com.alipay.sdk.app.EnvUtils$EnvEnum");
            Log.d(TAG, "✅ EnvEnum 类加载成功");
            
            Object envEnum;
            if (sandbox) {
                // Enum constants are static fields, so they are read with get(null) and no
                // instance is needed.
                envEnum = envEnumClass.getField("SANDBOX").get(null);
                Log.d(TAG, "✅ 获取 SANDBOX 枚举值");
            } else {
                envEnum = envEnumClass.getField("ONLINE").get(null);
                Log.d(TAG, "✅ 获取 ONLINE 枚举值");
            }
            
            // setEnv is looked up by its exact parameter type, the nested enum class, and is
            // invoked statically with the chosen constant.
            Method setEnvMethod = envUtilsClass.getMethod("setEnv", envEnumClass);
            setEnvMethod.invoke(null, envEnum);
            Log.d(TAG, "✅✅✅ 环境设置成功: " + (sandbox ? "沙箱环境" : "正式环境"));
            
        } catch (ClassNotFoundException e) {
            // This branch only logs; the method then returns with the flag already stored and the
            // SDK environment left as it was.
            Log.e(TAG, "❌ EnvUtils 类不存在（可能是旧版 SDK）");
            Log.e(TAG, "尝试使用 PayTask 构造函数方式设置环境");
        } catch (Exception e) {
            // Other reflection failures are logged and swallowed, such as a missing SANDBOX or
            // ONLINE field or a missing setEnv method, and JavaScript gets no return value
            // signalling them.
            Log.e(TAG, "❌ 设置环境失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 获取当前是否使用沙箱环境
     */
    @JavascriptInterface
    public boolean isSandbox() {
        return isSandbox;
    }
    
    /**
     * 调起支付宝支付
     * @param orderStr 服务端返回的订单信息字符串（已签名的完整字符串，用于APP支付）
     * @return JSON字符串，包含支付结果 {"success": bool, "status": string, "message": string}
     */
    @JavascriptInterface
    public String pay(String orderStr) {
        Log.d(TAG, "========================================");
        Log.d(TAG, "=== pay() 被调用 ===");
        Log.d(TAG, "========================================");
        
        // 验证参数
        if (orderStr == null) {
            Log.e(TAG, "❌ orderStr is NULL");
            return createResult(false, "error", "orderStr is null");
        }
        // The empty check follows the null check because isEmpty on null would throw; both return
        // an error JSON before any SDK access.
        if (orderStr.isEmpty()) {
            Log.e(TAG, "❌ orderStr is EMPTY");
            return createResult(false, "error", "orderStr is empty");
        }
        
        Log.d(TAG, "✅ orderStr 长度: " + orderStr.length());
        // Math.min keeps substring in range, so a 40-character orderStr is logged whole on both
        // lines.
        Log.d(TAG, "orderStr 前 100 字符: " + orderStr.substring(0, Math.min(100, orderStr.length())));
        Log.d(TAG, "orderStr 前 300 字符: " + orderStr.substring(0, Math.min(300, orderStr.length())));
        
        // This check runs after the order-string checks, so a null order reports the orderStr
        // error even when the Activity is also missing.
        if (activity == null) {
            Log.e(TAG, "❌ Activity is NULL");
            return createResult(false, "error", "Activity is null");
        }
        
        Log.d(TAG, "✅ Activity 存在: " + activity.getClass().getName());
        // JavascriptInterface methods are called on a WebView background thread, so this normally
        // logs the non-main branch; that is what lets the blocking payV2 call avoid freezing the
        // UI.
        Log.d(TAG, "当前线程: " + (Looper.myLooper() == Looper.getMainLooper() ? "主线程" : "非主线程"));
        
        try {
            // Step 1: 加载支付宝 SDK
            Log.d(TAG, "=== Step 1: 加载支付宝 SDK 类 ===");
            Class<?> payTaskClass;
            try {
                payTaskClass = Class.forName("com.alipay.sdk.app.PayTask");
                Log.d(TAG, "✅ PayTask 类加载成功: " + payTaskClass.getName());
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "❌ PayTask 类不存在 - 支付宝 SDK 未集成!");
                Log.e(TAG, "请检查 build.gradle 是否正确添加: implementation 'com.alipay.sdk:alipaysdk-android:15.8.17@aar'");
                // sdk_not_found is the only status that separates an absent SDK from other SDK
                // errors.
                return createResult(false, "sdk_not_found", "支付宝 SDK 未集成，请检查 build.gradle");
            }
            
            // Step 2: 创建 PayTask 实例
            Log.d(TAG, "=== Step 2: 创建 PayTask 实例 ===");
            Object payTaskInstance;
            try {
                // Any reflective failure here returns sdk_error, including an exception thrown
                // inside the PayTask constructor itself.
                payTaskInstance = payTaskClass.getConstructor(Activity.class).newInstance(activity);
                Log.d(TAG, "✅ PayTask 实例创建成功");
            } catch (Exception e) {
                Log.e(TAG, "❌ PayTask 实例创建失败: " + e.getMessage());
                e.printStackTrace();
                return createResult(false, "sdk_error", "PayTask 创建失败: " + e.getMessage());
            }
            
            // Step 3: 调用 payV2 方法
            Log.d(TAG, "=== Step 3: 调用 payV2 方法 ===");
            Log.d(TAG, "准备调用 payV2(orderStr, true)");
            Method payV2Method;
            try {
                // The signature must match exactly: a String and the primitive boolean, not
                // Boolean.
                payV2Method = payTaskClass.getMethod("payV2", String.class, boolean.class);
                Log.d(TAG, "✅ payV2 方法获取成功");
            } catch (Exception e) {
                Log.e(TAG, "❌ payV2 方法不存在: " + e.getMessage());
                return createResult(false, "sdk_error", "payV2 方法不存在");
            }
            
            // Step 4: 执行支付
            Log.d(TAG, "=== 开始执行支付宝支付 ===");
            Log.d(TAG, "注意：payV2 是同步调用，会阻塞当前线程直到用户完成支付或取消");
            
            long startTime = System.currentTimeMillis();
            // The cast to Map is unchecked for its type arguments. An exception thrown inside
            // payV2 arrives wrapped by invoke and is handled by the outer catch as status
            // exception.
            Map<String, String> result = (Map<String, String>) payV2Method.invoke(payTaskInstance, orderStr, true);
            long endTime = System.currentTimeMillis();
            
            Log.d(TAG, "=== 支付宝支付返回 ===");
            Log.d(TAG, "耗时: " + (endTime - startTime) + "ms");
            Log.d(TAG, "返回结果 Map: " + result);
            
            if (result == null) {
                Log.e(TAG, "❌ 返回结果为 NULL");
                return createResult(false, "error", "支付宝返回 null");
            }
            
            // 解析支付结果
            String resultStatus = result.get("resultStatus");
            // Missing keys read as null. A null resultStatus matches none of the codes below and
            // ends in the final else.
            String resultData = result.get("result");
            String memo = result.get("memo");
            
            Log.d(TAG, "resultStatus: " + resultStatus);
            // resultData is null-guarded before substring and capped at 200 characters for the
            // log.
            Log.d(TAG, "result: " + (resultData != null ? resultData.substring(0, Math.min(200, resultData.length())) : "null"));
            Log.d(TAG, "memo: " + memo);
            
            // 解析支付结果
            // 9000=支付成功, 8000=处理中, 6001=用户取消, 6002=网络错误, 6004=结果未知, 其他=失败
            Log.d(TAG, "=== 解析支付状态 ===");
            // Putting the constant first avoids a NullPointerException when resultStatus is null.
            if ("9000".equals(resultStatus)) {
                Log.d(TAG, "✅✅✅ 支付成功 (9000)");
                return createResult(true, "paid", "支付成功");
            } else if ("8000".equals(resultStatus)) {
                // 8000是"处理中"，不代表支付成功，需要主动查询订单状态确认
                Log.d(TAG, "⚠️ 支付处理中 (8000)");
                return createResult(false, "processing", "支付处理中，请稍后查询");
            } else if ("6001".equals(resultStatus)) {
                Log.d(TAG, "⚠️ 用户取消支付 (6001)");
                return createResult(false, "cancelled", "用户取消支付");
            } else if ("6002".equals(resultStatus)) {
                Log.d(TAG, "❌ 网络错误 (6002)");
                return createResult(false, "network_error", "网络连接出错");
            } else if ("6004".equals(resultStatus)) {
                Log.d(TAG, "⚠️ 支付结果未知 (6004)");
                return createResult(false, "unknown", "支付结果未知，请稍后查询");
            } else {
                Log.e(TAG, "❌ 支付失败，状态码: " + resultStatus);
                // Codes not listed above report failed, with the SDK memo as the message when it
                // is present; a null memo falls back to the fixed text.
                return createResult(false, "failed", memo != null ? memo : "支付失败");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "========================================");
            Log.e(TAG, "❌❌❌ 支付调用异常 ❌❌❌");
            Log.e(TAG, "========================================");
            Log.e(TAG, "异常类型: " + e.getClass().getName());
            Log.e(TAG, "异常消息: " + e.getMessage());
            e.printStackTrace();
            // This catch ends every failure not handled by an inner step, such as a non-Map return
            // value or an error raised inside payV2.
            return createResult(false, "exception", "支付异常: " + e.getMessage());
        }
    }
    
    /**
     * 创建返回结果 JSON 字符串
     */
    private String createResult(boolean success, String status, String message) {
        Log.d(TAG, "创建结果: success=" + success + ", status=" + status + ", message=" + message);
        // JSONObject.put declares JSONException. The fallback literal keeps the same three keys so
        // callers can parse either form.
        try {
            JSONObject json = new JSONObject();
            json.put("success", success);
            json.put("status", status);
            json.put("message", message);
            String result = json.toString();
            Log.d(TAG, "返回 JSON: " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "JSON 创建失败: " + e.getMessage());
            return "{\"success\":false,\"status\":\"error\",\"message\":\"json error\"}";
        }
    }
}
