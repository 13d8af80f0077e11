/*
 * Bridges the game's Unity side and the WeChat SDK for in-app payment. onCreate must run first: it
 * keeps the activity and builds the static api object, and doBuy reports failure at once while api
 * is null. doBuy turns server-supplied JSON in one of two key layouts into a PayReq, stores the
 * game order id in a static field and sends the request. handlePayResponse later reads that same
 * field to tag the result, so a second doBuy before the response replaces the order id it reports.
 * Outcomes go to Unity through GameUtils.SendToUnityJsonMessage, and denied or failed payments go
 * to GameActivity's retry handling when an instance exists.
 */
package com.calveno.survivorio.andcn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXin {


    /**
     * Stays null until onCreate succeeds and is reset to null if initialization throws; doBuy and
     * both WeChat checks test it before use.
     */
    private static IWXAPI api;
    /**
     * Read by the package-manager checks; if onCreate never ran, the resulting
     * NullPointerException lands in those methods' catch blocks.
     */
    private static Activity parentActivity;
    /**
     * Written by doBuy just before sendReq and read by handlePayResponse; starts empty, so a
     * response with no prior doBuy reports an empty order id.
     */
    private static String gameOrderId = "";
    private static BroadcastReceiver refreshReceiver;

    /**
     * Used to create and register the api, and as the appId fallback when the payment JSON omits
     * it.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Sent to Unity as paymentChannel and passed to GameActivity's retry handler.
     */
    public static String PAYMENT_CHANNEL = "WEIXIN";

    public static void onCreate(Activity activity) {
        parentActivity = activity;

        // Any exception here, including one from registerReceiver after the api was created,
        // leaves api null so doBuy later reports "WeChat API not initialized".
        try {
            // 初始化微信API
            api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
            // The registration result is only logged; a false result still leaves api set.
            boolean registered = api.registerApp(APP_ID);
            Log.d("ZKIO", "WeChat API register result: " + registered);

            // Re-registers the app id whenever WeChat broadcasts its refresh action. The receiver
            // reads the static api field when the broadcast arrives; onDestroy unregisters it.
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    api.registerApp(APP_ID);
                    Log.d("ZKIO", "WeChat API re-registered via broadcast");
                }
            };
            // Registered on this activity, so onDestroy must receive the same activity to
            // unregister it.
            activity.registerReceiver(refreshReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

            Log.d("ZKIO", "WeChat SDK initialized successfully");
        } catch (Exception e) {
            Log.e("ZKIO", "Failed to initialize WeChat SDK", e);
            api = null;
        }
    }

    /**
     * Unregisters the refresh receiver that onCreate registered on this activity.
     */
    public static void onDestroy(Activity activity) {
        // A different activity leaves the receiver registered; nulling the field afterwards stops
        // a second call from unregistering it twice.
        if (activity == parentActivity && refreshReceiver != null) {
            activity.unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    /**
     * 生成随机字符串
     */
    private static String generateRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Math.random() is below 1, so the index stays in 0..61; for example 0.5 * 62 = 31
            // picks 'f'.
            sb.append(chars.charAt((int) (Math.random() * chars.length())));
        }
        return sb.toString();
    }

    /**
     * Passes the arguments to Unity unchanged with an empty riskControlInfo; it does not touch the
     * api or the stored order id.
     */
    public static void doBuyPrepare(String id, String price, String gameOrderId) {
        // 通知Unity准备支付
        GameUtils.SendToUnityJsonMessage("OnPreparePay","Success",
                "productId", id,
                "price", price,
                "gameOrderId", gameOrderId,
                "riskControlInfo", "",
                "paymentChannel", PAYMENT_CHANNEL
        );
    }

    /**
     * Builds the receipt JSON for handlePayResponse; if a put throws JSONException, the fields
     * added so far are still returned.
     */
    private static String getPayResultJson(BaseResp resp, String prepayId, String gameOrderId) {
        JSONObject result = new JSONObject();
        try {
            result.put("errCode", resp.errCode);
            result.put("errStr", resp.errStr);
            result.put("prepayId", prepayId);
            result.put("gameOrderId", gameOrderId);

            // ERR_COMM and any unlisted code both map to "failed", so the errCode field is the
            // only way to tell them apart.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK: // 成功
                    result.put("result", "success");
                    break;
                case BaseResp.ErrCode.ERR_COMM: // 普通错误
                    result.put("result", "failed");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL: // 用户取消
                    result.put("result", "cancel");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED: // 授权被拒绝
                    result.put("result", "denied");
                    break;
                default:
                    result.put("result", "failed");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * 发起支付请求
     */
    public static void doBuy(String productId, int price, String gameOrderId, String productName, String sdkParam) {
        if (api == null) {
            Log.e("ZKIO", "WeChat API not initialized");
            GameUtils.SendToUnityJsonMessage("OnPayFailed","Failed", "gameOrderId", gameOrderId, "receipt", "WeChat API not initialized");
            return;
        }

        // The raw parameter string, signature included, goes to the log before parsing.
        Log.d("ZKIO", "WeChat payment parameters received: " + sdkParam);

        try {
            PayReq req = new PayReq();

            // Both branches below reassign appId, falling back to APP_ID when their key is
            // missing.
            req.appId = APP_ID;

            JSONObject jsonObject;

            Log.d("ZKIO", "Parsing WeChat payment parameters from JSON");

            // Malformed text throws JSONException here, which the handler below reports to Unity
            // as "Invalid payment parameters format".
            jsonObject = new JSONObject(sdkParam);

            // The presence of IsSuccess selects the server's capitalized key layout; otherwise the
            // lowercase WeChat keys are read.
            if (jsonObject.has("IsSuccess")) {
                // A missing or unparseable value counts as false and stops the payment before any
                // request is built.
                boolean isSuccess = jsonObject.optBoolean("IsSuccess", false);

                if (!isSuccess) {
                    Log.e("ZKIO", "Server returned IsSuccess=false");
                    GameUtils.SendToUnityJsonMessage("OnPayFailed","Failed", "gameOrderId", gameOrderId, "receipt", "Server payment preparation failed");
                    return;
                }

                req.prepayId = jsonObject.optString("PrepayId", "");
                req.partnerId = jsonObject.optString("MchId", "");  // MchId maps to partnerId
                req.appId = jsonObject.optString("AppId", APP_ID);
                req.packageValue = jsonObject.optString("Package", "Sign=WXPay");
                // Only this layout fills in a missing nonce or timestamp; the lowercase branch
                // leaves both empty.
                req.nonceStr = jsonObject.optString("NonceStr", generateRandomString(32));
                // Seconds since the epoch: 1234567890123 ms divided by 1000 gives "1234567890".
                req.timeStamp = jsonObject.optString("TimeStamp", String.valueOf(System.currentTimeMillis() / 1000));

                // Signature is expected to be calculated on the server side
                req.sign = jsonObject.optString("Sign", "");

                Log.d("ZKIO", "Parsed WeixinPayParamsResponse format");

                // An empty signature is only logged; the request is still sent.
                if (TextUtils.isEmpty(req.sign)) {
                    Log.w("ZKIO", "WARNING: Missing signature from server - payment may fail");
                    Log.w("ZKIO", "Server should provide 'Sign' field with calculated signature");
                }

                if (TextUtils.isEmpty(req.partnerId)) {
                    Log.w("ZKIO", "WARNING: Missing MchId from server");
                }

            } else {
                Log.d("ZKIO", "Parsing standard WeChat payment JSON format");

                req.appId = jsonObject.optString("appid", APP_ID);
                req.partnerId = jsonObject.optString("partnerid", "");
                req.prepayId = jsonObject.optString("prepayid", "");
                req.packageValue = jsonObject.optString("package", "Sign=WXPay");
                req.nonceStr = jsonObject.optString("noncestr", "");
                req.timeStamp = jsonObject.optString("timestamp", "");
                req.sign = jsonObject.optString("sign", "");
            }

            // validate required parameters
            if (TextUtils.isEmpty(req.prepayId)) {
                Log.e("ZKIO", "Missing required parameter: prepayId");
                GameUtils.SendToUnityJsonMessage("OnPayFailed","Failed", "gameOrderId", gameOrderId, "receipt", "Missing prepayId parameter");
                return;
            }

            Log.d("ZKIO", "WeChat payment request prepared:");
            Log.d("ZKIO", "  appId: " + req.appId);
            Log.d("ZKIO", "  partnerId: " + req.partnerId);
            Log.d("ZKIO", "  prepayId: " + req.prepayId);
            Log.d("ZKIO", "  packageValue: " + req.packageValue);
            Log.d("ZKIO", "  nonceStr: " + req.nonceStr);
            Log.d("ZKIO", "  timeStamp: " + req.timeStamp);
            Log.d("ZKIO", "  sign: " + (TextUtils.isEmpty(req.sign) ? "empty" : "present"));
            // store game order ID for response handling
            WeiXin.gameOrderId = gameOrderId;

            // A true result only means the request was handed to WeChat; the payment outcome is
            // reported later through handlePayResponse.
            boolean sendResult = api.sendReq(req);

            if (sendResult) {
                Log.d("ZKIO", "Payment request sent to WeChat successfully");
                Log.d("ZKIO", "Waiting for response in WXEntryActivity...");
            } else {
                Log.e("ZKIO", "Failed to send payment request to WeChat");
                GameUtils.SendToUnityJsonMessage("OnPayFailed","Failed", "gameOrderId", gameOrderId, "receipt", "Failed to send payment request");
            }

        } catch (JSONException e) {
            Log.e("ZKIO", "JSON parsing error: " + e.getMessage());
            Log.e("ZKIO", "Received sdkParam: " + sdkParam);
            GameUtils.SendToUnityJsonMessage("OnPayFailed","Failed", "gameOrderId", gameOrderId, "receipt", "Invalid payment parameters format");
        } catch (Exception e) {
            Log.e("ZKIO", "Unexpected error in WeChat payment", e);
            GameUtils.SendToUnityJsonMessage("OnPayFailed","Failed", "gameOrderId", gameOrderId, "receipt", "Unexpected payment error: " + e.getMessage());
        }
    }

    /**
     * 微信支付响应结构
     */
    private static class WeixinPayParamsResponse {
        public boolean IsSuccess;
        public String PrepayId;    // 微信预支付交易会话ID
        public String NonceStr;    // 随机字符串
        public String TimeStamp;   // 时间戳
        public String MchId;       // 商户号（对应partnerId）
        public String AppId;       // 应用ID
        public String Package;     // 扩展字段，默认值"Sign=WXPay"
        public String Sign;        // 签名（需要后端计算）
    }

    /**
     * 处理微信支付响应
     */
    public static void handlePayResponse(BaseResp resp, String prepayId) {
        // Built before the switch from the static order id, so every branch reports the order from
        // the most recent successful doBuy.
        String payResultJson = getPayResultJson(resp, prepayId, gameOrderId);

        Log.d("ZKIO", "=== WeChat Payment Response Processing ===");
        Log.d("ZKIO", "prepayId: " + prepayId);
        Log.d("ZKIO", "Error Code: " + resp.errCode);
        Log.d("ZKIO", "Error String: " + resp.errStr);
        Log.d("ZKIO", "Transaction: " + resp.transaction);
        Log.d("ZKIO", "Game Order ID: " + gameOrderId);
        
        switch (resp.errCode) {
            // Only a successful payment clears the retry info; cancellation below reports directly
            // and triggers no retry.
            case BaseResp.ErrCode.ERR_OK:
                Log.d("ZKIO", "Payment successful");
                // clear retry info on success
                if (GameActivity.getInstance() != null) {
                    GameActivity.getInstance().clearPaymentRetryInfo();
                }
                GameUtils.SendToUnityJsonMessage("OnPaySuccess","Success", "gameOrderId", gameOrderId, "receipt", payResultJson, "paymentChannel", PAYMENT_CHANNEL, "channelOrderId", prepayId);
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.d("ZKIO", "Payment cancelled by user");
                GameUtils.SendToUnityJsonMessage("OnPayFailed","Cancelled", "gameOrderId", gameOrderId, "receipt", payResultJson, "paymentChannel", PAYMENT_CHANNEL, "errMsg", resp.errStr);
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.d("ZKIO", "Payment denied - triggering retry");
                // trigger payment failure retry logic for denied payments
                if (GameActivity.getInstance() != null) {
                    // Passes a fixed message with the retry flag set; when no GameActivity
                    // instance exists, Unity gets a "Denied" failure instead.
                    GameActivity.getInstance().handlePaymentFailureWithRetry(gameOrderId, "\u5fae\u4fe1\u652f\u4ed8\u6388\u6743\u88ab\u62d2\u7edd", true, PAYMENT_CHANNEL);
                } else {
                    GameUtils.SendToUnityJsonMessage("OnPayFailed","Denied", "gameOrderId", gameOrderId, "receipt", payResultJson, "paymentChannel", PAYMENT_CHANNEL, "errMsg", resp.errStr);
                }
                break;

            default:
                Log.d("ZKIO", "Payment failed with error code: " + resp.errCode + " - triggering retry");
                // Appends the numeric code and, when errStr is not empty, " - " plus errStr;
                // errCode -1 with errStr "x" ends in "-1) - x".
                String errorMsg = "\u5fae\u4fe1\u652f\u4ed8\u5931\u8d25 (\u9519\u8bef\u7801: " + resp.errCode + ")";
                if (!TextUtils.isEmpty(resp.errStr)) {
                    errorMsg += " - " + resp.errStr;
                }
                
                // trigger payment failure retry logic
                if (GameActivity.getInstance() != null) {
                    GameActivity.getInstance().handlePaymentFailureWithRetry(gameOrderId, errorMsg, true, PAYMENT_CHANNEL);
                } else {
                    GameUtils.SendToUnityJsonMessage("OnPayFailed","Failed", "gameOrderId", gameOrderId, "receipt", payResultJson, "paymentChannel", PAYMENT_CHANNEL, "errMsg", resp.errStr);
                }
                break;
        }
        
        Log.d("ZKIO", "=== WeChat Payment Response Processing Complete ===");
    }

    /**
     * 检查微信是否已安装（使用多种方法确保检测准确性）
     */
    public static boolean isWeChatInstalled() {
        try {
            // 1. 优先使用微信官方API检查
            if (api != null) {
                boolean isWXAppInstalled = api.isWXAppInstalled();
                Log.d("ZKIO", "WeChat installed via API: " + isWXAppInstalled);
                if (isWXAppInstalled) {
                    return true;
                }
            }

            // 2. 备用方法：通过包管理器检查
            try {
                // Only the thrown NameNotFoundException means absent; any return counts as
                // installed.
                parentActivity.getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
                Log.d("ZKIO", "WeChat installed via PackageManager: true");
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("ZKIO", "WeChat not found via PackageManager");
            }

            // 3. 额外检查：获取已安装应用列表
            try {
                // Scans the full installed-apps list as a last check; errors here are logged and
                // the method falls through to false.
                java.util.List<ApplicationInfo> apps =
                    parentActivity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo app : apps) {
                    if ("com.tencent.mm".equals(app.packageName)) {
                        Log.d("ZKIO", "WeChat found in installed apps list");
                        return true;
                    }
                }
                Log.d("ZKIO", "WeChat not found in installed apps list");
            } catch (Exception e) {
                Log.e("ZKIO", "Error checking installed apps", e);
            }

            Log.d("ZKIO", "WeChat installation check result: false");
            return false;
        } catch (Exception e) {
            Log.e("ZKIO", "Error checking WeChat installation", e);
            return false;
        }
    }

    /**
     * 检查微信版本是否支持API
     * 使用更宽松的检测策略，避免误判导致支付功能不可用
     */
    public static boolean isWeChatAppSupportAPI() {
        try {
            // 方法1：尝试通过API检查（如果可用）
            if (api != null) {
                int wxSdkVersion = api.getWXAppSupportAPI();
                // Versions below Build.TIMELINE_SUPPORTED_SDK_INT are not rejected; control falls
                // through to the version-code check.
                boolean isSupported = wxSdkVersion >= Build.TIMELINE_SUPPORTED_SDK_INT;
                Log.d("ZKIO", "WeChat API version via API: " + Integer.toHexString(wxSdkVersion) +
                      ", supported: " + isSupported);
                if (isSupported) {
                    return true;
                }
            }

            // 方法2：通过包信息检查微信版本
            try {
                android.content.pm.PackageInfo packageInfo =
                    parentActivity.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                int versionCode = packageInfo.versionCode;
                Log.d("ZKIO", "WeChat version code: " + versionCode);

                // 版本号阈值
                if (versionCode >= 600000) {
                    Log.d("ZKIO", "WeChat version supports payment API");
                    return true;
                } else {
                    Log.d("ZKIO", "WeChat version too old for payment API");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("ZKIO", "WeChat package not found for version check");
            } catch (Exception e) {
                Log.e("ZKIO", "Error checking WeChat version", e);
            }

            // 方法3：保守策略 - 如果无法确定版本，假设支付功能可用
            Log.d("ZKIO", "Assuming WeChat supports payment API (conservative approach)");
            return true;

        } catch (Exception e) {
            Log.e("ZKIO", "Error checking WeChat API support", e);
            // 发生异常时，保守地假设支付功能可用
            return true;
        }
    }
}
