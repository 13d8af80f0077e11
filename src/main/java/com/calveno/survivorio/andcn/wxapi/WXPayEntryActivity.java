/*
 * Receives WeChat's pay reply. onCreate and onNewIntent pass the intent to the WeChat API, which
 * calls onResp. A PayResp goes to WeiXin.handlePayResponse along with its prepayId, and the
 * activity finishes after any response.
 */
package com.calveno.survivorio.andcn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calveno.survivorio.andcn.WeiXin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat hands its pay reply to this activity of the paying app, which passes it to WeiXin.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WeiXin.APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for the reused activity, so later reads see the newest
        // reply and not the first one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof PayResp) {
            WeiXin.handlePayResponse(resp, ((PayResp) resp).prepayId);
        }
        // Finishes for every response type, pay or not, so no empty screen is left above the game.
        finish();
    }
}
