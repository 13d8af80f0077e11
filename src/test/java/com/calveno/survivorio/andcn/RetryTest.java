/*
 * Tests the retry flow after a failed payment. With two methods, a failed WeChat pay reopens the
 * picker and prepares the same order again with a retryAttempt count, or fails with 用户取消重试支付 when
 * cancelled. With Alipay alone, the retry dialog offers Alipay three times before the pay fails.
 * An order with an empty product name fails without any retry.
 */
package com.calveno.survivorio.andcn;

import static com.calveno.survivorio.andcn.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RetryTest {
    /**
     * Pay parameters for the WEIXIN doBuy; handlePayResponse is later called with the same
     * prepayid.
     */
    private static final String PARAMS = "{\"partnerid\":\"1900\",\"prepayid\":\"wx_prepay_1\","
            + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}";

    @Test
    public void failedWeChatPayOffersThePickerAndPreparesAgainWithTheAttempt() {
        installWeChat();
        GameActivity activity = launch();
        activity.doBuy("gem", 6, "o1", "Gem", PARAMS, "WEIXIN");

        // ERR_COMM is not a user cancel, so the retry picker opens and no OnPayFailed is sent.
        WeiXin.handlePayResponse(payResp(BaseResp.ErrCode.ERR_COMM), "wx_prepay_1");
        click("alipay");
        click("retry_pay");

        JSONObject prepared = last("OnPreparePay");
        assertEquals("Success", prepared.optString("status"));
        assertEquals("ALIPAY", prepared.optString("paymentChannel"));
        assertEquals("o1", prepared.optString("gameOrderId"));
        // retryAttempt counts retries of this order, here one after the first failure.
        assertEquals("1", prepared.optString("retryAttempt"));
        assertNull(last("OnPayFailed"));
    }

    @Test
    public void cancelledRetryPickerFailsThePay() {
        installWeChat();
        GameActivity activity = launch();
        activity.doBuy("gem", 6, "o1", "Gem", PARAMS, "WEIXIN");

        // ERR_AUTH_DENIED also opens the retry picker; cancelling that picker is what fails the
        // pay.
        WeiXin.handlePayResponse(payResp(BaseResp.ErrCode.ERR_AUTH_DENIED), "wx_prepay_1");
        click("cancel");

        JSONObject failed = last("OnPayFailed");
        assertEquals("Failed", failed.optString("status"));
        assertEquals("WEIXIN", failed.optString("paymentChannel"));
        assertEquals("用户取消重试支付", failed.optString("reason"));
    }

    @Test
    public void singleMethodRetryPaysAgainAtMostThreeTimes() throws Exception {
        GameActivity activity = launch();
        // WeChat is not installed, so this WEIXIN order falls to the Alipay-only retry dialog, and
        // every Alipay run with this order string fails.
        activity.doBuy("gem", 6, "o1", "Gem", "app_id=1&sign=y", "WEIXIN");

        for (int attempt = 1; attempt <= 3; attempt++) {
            AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(messageOf(retry).endsWith("是否重试支付宝？"));
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Resetting lets the wait tell a newly opened dialog apart from the one just pressed.
            ShadowAlertDialog.reset();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null || last("OnPayFailed") != null);
        }

        // After the third retry fails, the pay ends with OnPayFailed and no fourth dialog is
        // shown.
        JSONObject failed = last("OnPayFailed");
        assertEquals("ALIPAY", failed.optString("paymentChannel"));
        assertTrue(failed.optString("reason").startsWith("支付宝支付失败"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancelledSingleMethodRetryFailsThePay() {
        GameActivity activity = launch();
        activity.doBuy("gem", 6, "o1", "Gem", "order", "WEIXIN");

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals("用户取消重试支付", last("OnPayFailed").optString("reason"));
        assertEquals("ALIPAY", last("OnPayFailed").optString("paymentChannel"));
    }

    @Test
    public void incompleteOrderDataFailsWithoutRetry() {
        GameActivity activity = launch();

        // The empty product name makes the order data incomplete, so the unavailable channel fails
        // at once, with 支付信息不完整，无法重试 placed before the reason.
        activity.doBuy("gem", 6, "o1", "", "order", "WEIXIN");

        assertEquals("支付信息不完整，无法重试: 选择的支付方式不可用", last("OnPayFailed").optString("reason"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static PayResp payResp(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }
}
