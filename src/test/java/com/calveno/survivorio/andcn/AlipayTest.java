/*
 * Tests how Alipay results are handled through GameActivity. A failed SDK payment opens the retry
 * dialog instead of failing. A 9000 result sends OnPaySuccess with trade_no as channelOrderId and
 * clears the retry info. A 6001 cancel sends Cancelled without any dialog.
 */
package com.calveno.survivorio.andcn;

import static com.calveno.survivorio.andcn.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
    @Test
    public void failedSdkPaymentStartsTheRetry() throws Exception {
        GameActivity activity = launch();
        activity.doBuyPrepare("gem", "6", "o1", "SELECT");

        // This order string does not lead to a successful payment, so the test waits for the retry
        // dialog that the off-thread result opens, and it expects no OnPayFailed.
        activity.doBuy("gem", 6, "o1", "Gem", "app_id=1&biz_content=x&sign=y", "ALIPAY");

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(messageOf(retry).startsWith("支付宝支付失败"));
        assertNull(last("OnPayFailed"));
    }

    @Test
    public void successAnswersTradeNoAndEndsTheRetries() throws Exception {
        GameActivity activity = launch();
        activity.doBuy("gem", 6, "o1", "Gem", "order", "SELECT");
        String receipt = "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"trade_no\":\"2026121422001\"}}";

        Alipay.handlePayResult(result("9000", receipt, ""), "o1");

        JSONObject paid = last("OnPaySuccess");
        assertEquals("Success", paid.optString("status"));
        assertEquals("2026121422001", paid.optString("channelOrderId"));
        assertEquals(receipt, paid.optString("receipt"));
        assertEquals("ALIPAY", paid.optString("paymentChannel"));
        // Because the success cleared the retry info, a later failure for o1 cannot retry and
        // answers 支付信息不完整.
        activity.handlePaymentFailureWithRetry("o1", "later", true, "ALIPAY");
        assertTrue(last("OnPayFailed").optString("reason").startsWith("支付信息不完整"));
    }

    @Test
    public void userCancelAnswersCancelledWithoutRetry() {
        launch();

        Alipay.handlePayResult(result("6001", "", "用户取消"), "o1");

        JSONObject failed = last("OnPayFailed");
        assertEquals("Cancelled", failed.optString("status"));
        assertEquals("用户取消", failed.optString("errMsg"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Builds a map shaped like PayTask.payV2's result, holding the three keys handlePayResult
     * reads.
     */
    private static Map<String, String> result(String status, String result, String memo) {
        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", status);
        map.put("result", result);
        map.put("memo", memo);
        return map;
    }
}
