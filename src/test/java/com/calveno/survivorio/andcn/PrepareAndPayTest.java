/*
 * Tests doBuyPrepare and the channel checks in doBuy. With only Alipay available, the prepare
 * answers at once without a picker. With two methods it shows the picker, answers the tapped
 * channel, and later pickers preselect it. A cancelled picker fails with the requested SELECT
 * channel. doBuy fails on SELECT or an empty channel, and offers a retry for a channel that is not
 * available.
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrepareAndPayTest {
    @Test
    public void prepareWithOnlyAlipayAnswersItAndTheNextPickerPreselectsIt() {
        GameActivity activity = launch();

        activity.doBuyPrepare("gem", "6", "o1", "SELECT");

        JSONObject prepared = last("OnPreparePay");
        assertEquals("Success", prepared.optString("status"));
        assertEquals("ALIPAY", prepared.optString("paymentChannel"));
        assertEquals("6", prepared.optString("price"));
        // Only one method is available, so no picker is shown at all.
        assertNull(ShadowDialog.getLatestDialog());

        // Once WeChat is installed the picker appears, and tapping pay at once answers ALIPAY, the
        // channel the previous prepare chose.
        installWeChat();
        activity.doBuyPrepare("gem", "6", "o2", "SELECT");
        click("direct_pay");
        assertEquals("o2", last("OnPreparePay").optString("gameOrderId"));
        assertEquals("ALIPAY", last("OnPreparePay").optString("paymentChannel"));
    }

    @Test
    public void prepareWithTwoMethodsAnswersThePickedOneAndSavesIt() {
        installWeChat();
        GameActivity activity = launch();

        activity.doBuyPrepare("gem", "6", "o1", "SELECT");
        click("wechat");
        click("direct_pay");

        assertEquals("Success", lastStatus("OnPreparePay"));
        assertEquals("WEIXIN", last("OnPreparePay").optString("paymentChannel"));
        activity.doBuyPrepare("gem", "6", "o2", "SELECT");
        // No channel is tapped: the picker preselects the WEIXIN chosen by the prepare above.
        click("direct_pay");
        assertEquals("WEIXIN", last("OnPreparePay").optString("paymentChannel"));
    }

    @Test
    public void cancelledPickerFailsThePrepare() {
        installWeChat();
        GameActivity activity = launch();

        activity.doBuyPrepare("gem", "6", "o1", "SELECT");
        click("cancel");

        JSONObject prepared = last("OnPreparePay");
        assertEquals("Failed", prepared.optString("status"));
        assertEquals("SELECT", prepared.optString("paymentChannel"));
    }

    @Test
    public void payWithoutAChosenChannelFails() {
        GameActivity activity = launch();

        activity.doBuy("gem", 6, "o1", "Gem", "order", "SELECT");
        assertEquals("Failed", lastStatus("OnPayFailed"));
        activity.doBuy("gem", 6, "o2", "Gem", "order", "");

        assertEquals("o2", last("OnPayFailed").optString("gameOrderId"));
        // Both calls fail at once with exactly one message each.
        assertEquals(2, messages().size());
    }

    @Test
    public void payWithAChannelNoLongerAvailableOffersARetry() {
        GameActivity activity = launch();

        // WeChat is not installed here, so WEIXIN is unavailable and a retry dialog shows before
        // anything reaches Unity.
        activity.doBuy("gem", 6, "o1", "Gem", "order", "WEIXIN");

        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());
        assertTrue(messageOf(retry).contains("选择的支付方式不可用"));
        assertTrue(messages().isEmpty());
    }
}
