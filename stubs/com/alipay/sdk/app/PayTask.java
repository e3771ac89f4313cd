/*
 * Stand-in for the Alipay SDK's PayTask (a payment service, not rebuilt here; the SDK is not
 * served by the registries this build reaches). Every payment comes back unpaid, as when the
 * user leaves the Alipay page: resultStatus 6001. Nothing in the app can make it answer paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001";
    private static String memo = "用户中途取消";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", memo);
        return result;
    }
}
