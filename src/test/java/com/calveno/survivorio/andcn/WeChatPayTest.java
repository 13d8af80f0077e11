/*
 * End-to-end checks of WeChat payment. A test installs the fake WeChat, launches the game and
 * starts a buy, either through GameActivity.doBuy with the WEIXIN channel or directly through
 * WeiXin.doBuy. The pay request must start an activity in com.tencent.mm. reply then imitates
 * WeChat's answer by sending a PayResp through the OpenSDK to the app's WXPayEntryActivity, and
 * the test reads OnPaySuccess or OnPayFailed from the game's messages.
 */
package com.calveno.survivorio.andcn;

import static com.calveno.survivorio.andcn.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.calveno.survivorio.andcn.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatPayTest {
    /**
     * Client-format parameters with lower-case keys, where prepayid is the value that the replies
     * and replace() depend on.
     */
    private static final String PARAMS = "{\"appid\":\"wx1\",\"partnerid\":\"1900\",\"prepayid\":\"wx_prepay_1\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void paidReplyFromWeChatAnswersSuccess() {
        installWeChat();
        GameActivity activity = launch();

        activity.doBuy("gem", 6, "o1", "Gem", PARAMS, "WEIXIN");
        // getNextStartedActivity removes the intent it returns, so reply afterwards sees only the
        // intent for its own delivery.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        WXPayEntryActivity entry = reply(BaseResp.ErrCode.ERR_OK);

        JSONObject paid = last("OnPaySuccess");
        assertEquals("o1", paid.optString("gameOrderId"));
        assertEquals("WEIXIN", paid.optString("paymentChannel"));
        assertEquals("wx_prepay_1", paid.optString("channelOrderId"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void cancelledReplyAnswersCancelled() {
        installWeChat();
        launch().doBuy("gem", 6, "o1", "Gem", PARAMS, "WEIXIN");
        // Takes the pay request off the queue, so reply receives the intent it delivered itself.
        shadowOf(app).getNextStartedActivity();

        reply(BaseResp.ErrCode.ERR_USER_CANCEL);

        assertEquals("Cancelled", lastStatus("OnPayFailed"));
        assertEquals("o1", last("OnPayFailed").optString("gameOrderId"));
    }

    @Test
    public void serverFormatIsSentAndBadParametersFail() {
        installWeChat();
        launch();

        // A server-format reply with capitalised keys and IsSuccess true is accepted as well as
        // the client format.
        WeiXin.doBuy("gem", 6, "o1", "Gem", "{\"IsSuccess\":true,\"PrepayId\":\"wx_prepay_2\",\"MchId\":\"1900\","
                + "\"AppId\":\"wx1\",\"NonceStr\":\"n\",\"TimeStamp\":\"1700000000\",\"Sign\":\"s\"}");
        assertNull(last("OnPayFailed"));
        assertTrue(shadowOf(app).getNextStartedActivity().getExtras().toString().contains("wx_prepay_2"));

        WeiXin.doBuy("gem", 6, "o2", "Gem", "{\"IsSuccess\":false,\"PrepayId\":\"wx_prepay_3\"}");
        assertEquals("Server payment preparation failed", last("OnPayFailed").optString("receipt"));
        // Blanking the value leaves "prepayid":"", which counts as missing, just like an absent
        // key.
        WeiXin.doBuy("gem", 6, "o3", "Gem", PARAMS.replace("wx_prepay_1", ""));
        assertEquals("Missing prepayId parameter", last("OnPayFailed").optString("receipt"));
        // Plain text that is not JSON ends with the format error.
        WeiXin.doBuy("gem", 6, "o4", "Gem", "prepayid=wx_prepay_4");
        assertEquals("Invalid payment parameters format", last("OnPayFailed").optString("receipt"));
        // None of the three failed buys started an activity, so each one was rejected before any
        // request went to WeChat.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void weChatOnlyPrepareAnswersWeixin() {
        launch();

        // WeChat is not installed here, yet the prepare step still reports Success for the WEIXIN
        // channel.
        WeiXin.doBuyPrepare("gem", "6", "o1");

        assertEquals("Success", lastStatus("OnPreparePay"));
        assertEquals("WEIXIN", last("OnPreparePay").optString("paymentChannel"));
    }

    /** WeChat's own reply to the pay request, delivered to the app's entry activity. */
    private WXPayEntryActivity reply(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx_prepay_1";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = new Bundle();
        // The response is stored in the bundle that MMessageActV2 sends as extras to the app's
        // entry activity.
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // send returns true only when the intent was started, and Robolectric records that start
        // without running it.
        assertTrue(MMessageActV2.send(app, args));
        Intent delivered = shadowOf(app).getNextStartedActivity();
        // The recorded intent is turned into a real WXPayEntryActivity, whose setup delivers the
        // response to the game.
        return Robolectric.buildActivity(WXPayEntryActivity.class, delivered).setup().get();
    }
}
