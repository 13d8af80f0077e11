/*
 * Runs an Alipay payment for the game and reports how it ends to Unity. onCreate must store the
 * activity before doBuy is called. doBuy runs the SDK's PayTask on a new thread and hands the
 * result map back to the UI thread. There, handlePayResult turns resultStatus into an OnPaySuccess
 * message, an OnPayFailed message or, for any failure other than a cancel, GameActivity's retry
 * flow.
 */
package com.calveno.survivorio.andcn;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;

import java.util.Map;

/**
 * All state is static, like WeiXin: the activity that pays is set once in onCreate.
 */
public class Alipay {

    /**
     * Null until onCreate runs; doBuy then fails the order with OnPayFailed instead of paying.
     */
    private static Activity parentActivity;

    public static final String PAYMENT_CHANNEL = "ALIPAY";

    public static void onCreate(Activity activity) {
        parentActivity = activity;
    }

    /**
     * sdkParam is the signed order string from the game's server. PayTask blocks until the user
     * leaves Alipay, so it runs off the UI thread and its result comes back on the UI thread.
     */
    public static void doBuy(String productId, int price, String gameOrderId, String productName, String sdkParam) {
        // Copied to a final local so the worker thread and the UI callback both use the activity
        // that was current at the call.
        final Activity activity = parentActivity;
        if (activity == null) {
            Log.e("ZKIO", "Alipay not initialized");
            GameUtils.SendToUnityJsonMessage("OnPayFailed","Failed", "gameOrderId", gameOrderId, "receipt", "Alipay not initialized");
            return;
        }

        Log.d("ZKIO", "Alipay payment started for order: " + gameOrderId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks this worker thread until the payment ends; the returned map holds
                // the resultStatus, result and memo that handlePayResult reads.
                final Map<String, String> result = new PayTask(activity).payV2(sdkParam, true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handlePayResult(result, gameOrderId);
                    }
                });
            }
        }).start();
    }

    /**
     * 处理支付宝支付结果: resultStatus 9000 is success and 6001 a cancel by the user; every other
     * status retries through GameActivity.
     */
    static void handlePayResult(Map<String, String> result, String gameOrderId) {
        String resultStatus = result.get("resultStatus");
        String receipt = result.get("result");
        String memo = result.get("memo");
        Log.d("ZKIO", "Alipay result: " + result);

        // On success the saved retry info is cleared first, so a later failure for the same order
        // cannot retry; AlipayTest shows it then answers 支付信息不完整.
        if ("9000".equals(resultStatus)) {
            if (GameActivity.getInstance() != null) {
                GameActivity.getInstance().clearPaymentRetryInfo();
            }
            GameUtils.SendToUnityJsonMessage("OnPaySuccess","Success", "gameOrderId", gameOrderId, "receipt", receipt, "paymentChannel", PAYMENT_CHANNEL, "channelOrderId", getTradeNo(receipt));
        } else if ("6001".equals(resultStatus)) {
            GameUtils.SendToUnityJsonMessage("OnPayFailed","Cancelled", "gameOrderId", gameOrderId, "receipt", receipt, "paymentChannel", PAYMENT_CHANNEL, "errMsg", memo);
        } else {
            // For any other status, say 4000, the text becomes 支付宝支付失败 (错误码: 4000), with " - " and
            // the memo appended when the memo is not empty.
            String errorMsg = "支付宝支付失败 (错误码: " + resultStatus + ")";
            if (!TextUtils.isEmpty(memo)) {
                errorMsg += " - " + memo;
            }
            if (GameActivity.getInstance() != null) {
                GameActivity.getInstance().handlePaymentFailureWithRetry(gameOrderId, errorMsg, true, PAYMENT_CHANNEL);
            } else {
                GameUtils.SendToUnityJsonMessage("OnPayFailed","Failed", "gameOrderId", gameOrderId, "receipt", receipt, "paymentChannel", PAYMENT_CHANNEL, "errMsg", memo);
            }
        }
    }

    /**
     * Alipay's trade_no from the result's alipay_trade_app_pay_response, or "" when it has none.
     */
    private static String getTradeNo(String receipt) {
        try {
            // A null or non-JSON receipt, or one without the response object, throws and yields
            // ""; a response without trade_no yields "" through optString.
            return new JSONObject(receipt).getJSONObject("alipay_trade_app_pay_response").optString("trade_no", "");
        } catch (Exception e) {
            Log.w("ZKIO", "No trade_no in Alipay result");
            return "";
        }
    }
}
