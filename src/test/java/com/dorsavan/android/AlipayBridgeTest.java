/*
 * Exercises the payment bridge that the page reaches as window.AlipayBridge. Each test takes it
 * from a freshly started MainActivity, calls pay with an order string and reads back the JSON it
 * returns, checking success and status. The status-mapping test rewrites PayTask's static
 * resultStatus and memo by reflection, so payV2 answers each SDK code in turn. The sandbox test
 * reads EnvUtils's private env field to see which environment setSandbox handed to the SDK.
 */
package com.dorsavan.android;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AlipayBridgeTest {
    private AlipayPlugin alipay;

    @Before
    public void start() {
        alipay = (AlipayPlugin) Host.bridge(Host.start(), "AlipayBridge");
    }

    @Test
    public void missingOrEmptyOrderIsRefused() throws Exception {
        // Both null and the empty string are tried, so pay must refuse an absent order as well as
        // a blank one.
        for (String order : new String[] {null, ""}) {
            JSONObject result = new JSONObject(alipay.pay(order));
            assertFalse(result.getBoolean("success"));
            assertEquals("error", result.getString("status"));
        }
    }

    @Test
    public void orderGoesThroughPayV2AndComesBackUnpaid() throws Exception {
        // With PayTask's fields untouched, payV2 answers resultStatus 6001, which the bridge must
        // report as cancelled and not successful.
        JSONObject result = new JSONObject(alipay.pay("app_id=2021000000000000&biz_content=%7B%7D&sign=x"));
        assertFalse(result.getBoolean("success"));
        assertEquals("cancelled", result.getString("status"));
    }

    @Test
    public void sdkStatusesAreMappedToTheResult() throws Exception {
        Field status = stubField(PayTask.class, "resultStatus");
        Field memo = stubField(PayTask.class, "memo");
        // The defaults are saved so the finally block can restore the 6001 answer; the fields are
        // static, so later tests would otherwise see the last row's code.
        Object unpaidStatus = status.get(null);
        Object unpaidMemo = memo.get(null);
        try {
            // Each row is SDK code, expected success, expected status; only 9000 counts as
            // success.
            String[][] cases = {
                {"9000", "true", "paid"}, {"8000", "false", "processing"}, {"6002", "false", "network_error"},
                {"6004", "false", "unknown"}, {"4000", "false", "failed"}};
            memo.set(null, "系统繁忙");
            for (String[] c : cases) {
                status.set(null, c[0]);
                JSONObject result = new JSONObject(alipay.pay("order"));
                // The code is passed as the assertion message, so a failure names the row.
                assertEquals(c[0], Boolean.parseBoolean(c[1]), result.getBoolean("success"));
                assertEquals(c[0], c[2], result.getString("status"));
            }
            // The memo set above must reach the page unchanged as message; this call still runs
            // with code 4000 from the last row.
            assertEquals("系统繁忙", new JSONObject(alipay.pay("order")).getString("message"));
        } finally {
            status.set(null, unpaidStatus);
            memo.set(null, unpaidMemo);
        }
    }

    @Test
    public void sandboxSetsTheSdkEnvironment() throws Exception {
        Field env = stubField(EnvUtils.class, "env");
        alipay.setSandbox(true);
        assertTrue(alipay.isSandbox());
        // env is private, so its value is read through stubField to see what setSandbox passed to
        // setEnv.
        assertEquals(EnvUtils.EnvEnum.SANDBOX, env.get(null));
        alipay.setSandbox(false);
        assertFalse(alipay.isSandbox());
        assertEquals(EnvUtils.EnvEnum.ONLINE, env.get(null));
    }

    /** The stand-in's answer and state are private to it; only the tests reach them, this way. */
    private static Field stubField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
