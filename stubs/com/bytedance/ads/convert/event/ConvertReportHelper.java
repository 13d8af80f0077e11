// Stand-in for ByteDance's conversion reporting (an ad attribution service, not served): each event
// is logged with its arguments under the tag "BDConvert" and reported nowhere.
package com.bytedance.ads.convert.event;

import android.util.Log;

import com.bytedance.ads.convert.BDConvert;

import org.json.JSONObject;

public final class ConvertReportHelper {
    public static void onEventPurchase(String type, String name, String id, int count, String channel,
                                       String currency, boolean isSuccess, int amount) {
        Log.i(BDConvert.TAG, "purchase " + type + " " + name + " " + id + " " + count + " " + channel
                + " " + currency + " " + isSuccess + " " + amount);
    }

    public static void onEventRegister(String method, boolean isSuccess) {
        Log.i(BDConvert.TAG, "register " + method + " " + isSuccess);
    }

    public static void onEventV3(String event, JSONObject params) {
        Log.i(BDConvert.TAG, "event " + event + " " + params);
    }
}
