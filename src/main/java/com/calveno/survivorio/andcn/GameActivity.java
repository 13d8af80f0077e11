/*
 * Connects a Unity game to payment, analytics and runtime-permission flows, and reports each
 * outcome back to Unity as a JSON message through GameUtils.SendToUnityJsonMessage. Payment runs
 * in two stages: doBuyPrepare picks a channel from the ones available (Alipay or WeiXin), then
 * doBuy checks that channel again and runs executePay. The pending-order fields and the
 * paymentAttempts counter are shared between executePay, handlePaymentFailureWithRetry and the
 * retry dialogs; they decide whether a failure is offered for retry or ends in OnPayFailed.
 * Analytics and feature-flag calls are skipped until checkSDKInited sees the application's SDK
 * flag. Permission requests go through rationale, detail and permanently-denied dialogs, and
 * onResume re-checks a permission after the user returns from the system settings page.
 */
package com.calveno.survivorio.andcn;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.posthog.android.PostHog;
import com.posthog.android.Properties;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安卓app 基础activity类
 */
public class GameActivity extends UnityPlayerActivity {
    public static final String TAG = "ZKIO";
    public static final String PERMISSION_NAMES = "PermissionNames";
    public static final String EXTRA_MSG_URI = "uri";
    public static final String EXTRA_MSG_ID = "id";
    static final private String firstRequestTAG = "firstRequested";

    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 15888;
    /**
     * SharedPreferences file name and key under which the last chosen payment channel is kept
     * across launches, read back as the default for the selector dialogs.
     */
    private static final String PREF_PAYMENT = "payment_prefs";
    private static final String PREF_LAST_PAYMENT_METHOD = "last_payment_method";
    private static final String PREF_PAYMENT_ATTEMPTS = "payment_attempts";
    /**
     * Upper bound for paymentAttempts: a failure is offered for retry only while the counter is
     * below this value, so at most three executePay calls happen per order before OnPayFailed is
     * sent.
     */
    private static final int MAX_PAYMENT_ATTEMPTS = 3;

    // 支付状态保存
    private String pendingProductId;
    /**
     * Order data held for retries; the retry dialogs read these fields instead of their own
     * arguments, so they must describe the order currently being paid. doBuyPrepare sets only the
     * id, price and order id; name and payload are filled in by doBuy.
     */
    private int pendingPrice;
    private String pendingGameOrderId;
    private String pendingProductName;
    private String pendingSdkParam;
    /**
     * Counts executePay calls for the current order; it is reset to zero by doBuyPrepare, by every
     * path that ends in OnPayFailed and by clearPaymentRetryInfo.
     */
    private int paymentAttempts = 0;

    /**
     * Built with double-brace initialisation (an anonymous HashMap subclass); lookups for
     * permissions not listed here return null, and each caller substitutes its own generic text.
     */
    private static final Map<String, String> PERMISSION_DESCRIPTIONS = new HashMap<String, String>() {{
        put(Manifest.permission.READ_EXTERNAL_STORAGE, "读取存储权限用于读取游戏资源和存档文件");
        put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "写入存储权限用于保存游戏进度和截图");
        put(Manifest.permission.CAMERA, "相机权限用于拍照分享和头像设置功能");
        put(Manifest.permission.RECORD_AUDIO, "麦克风权限用于语音聊天功能");
        put(Manifest.permission.ACCESS_FINE_LOCATION, "位置权限用于基于位置的游戏功能");
        put(Manifest.permission.ACCESS_COARSE_LOCATION, "位置权限用于基于位置的游戏功能");
        put(Manifest.permission.READ_PHONE_STATE, "设备信息权限用于游戏防作弊和账号安全");
    }};

    private String gameActivityName = "com.unity3d.player.UnityPlayerActivity";
    private boolean isWaitForSettings = false;
    private boolean isRetry = false;
    private int currentScore = 0;
    private String currentNickName = "";
    private int currentLevel = 0;
    private int scene_id = -1;
    private int scene_lev = -1;
    private boolean isSDKInited = false;
    private boolean isGetPurchasesList = false;
    private boolean isUserLogined = false;

    /**
     * Permission whose outcome is still owed to Unity; a non-empty value makes onResume re-check
     * it and send Granted once it is held.
     */
    private String currentRequestingPermission = "";
    /**
     * Prevents a second rationale dialog from opening while one is on screen; each button of that
     * dialog clears it.
     */
    private boolean isShowingPermissionDialog = false;

    /**
     * Static handle to the activity; getInstance returns null until onCreate has run.
     */
    private static GameActivity instance;


    public static GameActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before Alipay.onCreate and WeiXin.onCreate run, so code they trigger can already
        // reach the activity through getInstance.
        instance = this;
        Alipay.onCreate(this);
        WeiXin.onCreate(this);

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the intent that getIntent returns, so later reads see the newest launch data
        // instead of the one that created the activity.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // WeiXin is released before the Unity player activity tears itself down.
        WeiXin.onDestroy(this);
        super.onDestroy();
    }

    /**
     * First payment stage: receives the order from Unity and replies with OnPreparePay carrying
     * the channel to use, either at once or later from the selector dialog. A Failed reply is sent
     * only when neither Alipay nor WeiXin is available.
     */
    public void doBuyPrepare(String productId, String price, String gameOrderId, String paymentChannel) {
        Log.d(TAG, "=== 开始支付准备阶段 ===");
        Log.d(TAG, "Product ID: " + productId + ", Price: " + price + ", Order ID: " + gameOrderId);

        // 保存支付信息用于后续重试
        this.pendingProductId = productId;
        // The price arrives as text; a value such as "6" becomes 6, while a non-numeric value
        // throws NumberFormatException out of this method before any message reaches Unity.
        this.pendingPrice = Integer.parseInt(price);
        this.pendingGameOrderId = gameOrderId;
        // A new order starts with a fresh retry budget; doBuy does not reset the counter, so
        // attempts count from this call.
        this.paymentAttempts = 0; // 重置重试次数

        // 检查支付方式可用性
        PaymentAvailability availability = checkPaymentAvailabilitySync();
        Log.d(TAG, "支付方式检测结果:");
        Log.d(TAG, "- 支付宝可用: " + availability.alipayAvailable);
        Log.d(TAG, "- 微信可用: " + availability.wechatAvailable);
        Log.d(TAG, "- 可用支付方式总数: " + availability.getAvailableCount());

        // With no channel available the order cannot proceed; the reply echoes the channel Unity
        // passed in and a reason text.
        if (availability.getAvailableCount() == 0) {
            // 没有可用的支付方式
            Log.e(TAG, "No payment methods available");
            String msg = "没有可用的支付方式，请安装微信或支付宝";
            GameUtils.SendToUnityJsonMessage("OnPreparePay", "Failed",
                    "productId", productId, "gameOrderId", gameOrderId,
                    "paymentChannel", paymentChannel, "reason", msg);
            return;
        }

        // With exactly one channel, getSingleAvailableMethod returns it and the reply is sent
        // without showing a dialog; that channel is also saved as the new default.
        if (availability.getAvailableCount() == 1) {
            // 只有一种可用支付方式，直接通知Unity
            String availablePaymentMethod = availability.getSingleAvailableMethod();
            Log.d(TAG, "Only one payment method available, auto-selecting: " + availablePaymentMethod);

            // 保存支付方式选择
            saveLastPaymentMethod(availablePaymentMethod);

            // 通知Unity准备支付，并指定支付方式
            GameUtils.SendToUnityJsonMessage("OnPreparePay", "Success",
                    "productId", productId, "price", price, "gameOrderId", gameOrderId,
                    "riskControlInfo", "", "paymentChannel", availablePaymentMethod);
            return;
        }

        // 有多种可用支付方式，显示选择对话框
        String lastPaymentMethod = getLastPaymentMethod();
        // The preselected entry is the saved channel, or the paymentChannel argument when nothing
        // has been saved yet (getLastPaymentMethod returns an empty string in that case).
        Log.d(TAG, "Multiple payment methods available, showing selector with default: " +
              (lastPaymentMethod.isEmpty() ? "none" : lastPaymentMethod));

        // 在准备阶段显示选择对话框
        showPaymentMethodSelectorForPrepare(productId, price, gameOrderId, availability,
                                           lastPaymentMethod.isEmpty() ? paymentChannel : lastPaymentMethod);

        // Logged as soon as the dialog is shown; the OnPreparePay reply for this path comes later
        // from the dialog listener.
        Log.d(TAG, "=== 支付准备阶段完成 ===");
    }

    /**
     * Second payment stage: expects the channel settled by doBuyPrepare, re-checks that it is
     * still usable and hands the order to executePay.
     */
    public void doBuy(String productId, int price, String gameOrderId, String productName, String developerPayload, String paymentChannel) {
        Log.d(TAG, "=== 开始支付执行阶段 ===");
        Log.d(TAG, "Product: " + productId + ", Price: " + price + ", Order: " + gameOrderId);
        Log.d(TAG, "Payment Channel: " + paymentChannel);

        // 保存支付信息
        this.pendingProductId = productId;
        this.pendingPrice = price;
        this.pendingGameOrderId = gameOrderId;
        this.pendingProductName = productName;
        // The order is stored before validation, so a rejected call still replaces the pending
        // data used by later retries.
        this.pendingSdkParam = developerPayload;

        // 验证支付方式参数
        if (TextUtils.isEmpty(paymentChannel) || "SELECT".equals(paymentChannel)) {
            // 如果传入的是SELECT，说明有问题，支付方式应该在准备阶段就确定了
            Log.e(TAG, "Invalid payment channel, should be selected in prepare stage");
            // An empty channel or the literal "SELECT" means no choice was made in the prepare
            // stage; the order is refused without a retry offer.
            GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                    "gameOrderId", gameOrderId, "paymentChannel", paymentChannel,
                    "reason", "支付方式未选择，请重新发起支付");
            return;
        }

        // 验证支付方式是否仍然可用
        PaymentAvailability availability = checkPaymentAvailabilitySync();
        // Availability may change between stages (for example the app was uninstalled); an unknown
        // channel string also fails this check, and the failure is handled as retryable.
        if (!availability.isMethodAvailable(paymentChannel)) {
            Log.w(TAG, "Selected payment method is no longer available: " + paymentChannel);
            handlePaymentFailureWithRetry(gameOrderId, "选择的支付方式不可用", true, paymentChannel);
            return;
        }

        // 直接执行支付，不需要再次选择支付方式
        Log.d(TAG, "Executing payment with channel: " + paymentChannel);
        // paymentAttempts is incremented inside executePay, so the first call for an order makes
        // it 1.
        executePay(productId, price, gameOrderId, productName, developerPayload, paymentChannel);
        Log.d(TAG, "=== 支付执行阶段启动完成 ===");
    }

    /**
     * 在支付准备阶段显示支付方式选择对话框
     */
    private void showPaymentMethodSelectorForPrepare(String productId, String price, String gameOrderId,
                                                     PaymentAvailability availability, String defaultPaymentChannel) {
        // The dialog result is delivered to the listener; a choice sends OnPreparePay Success and
        // a cancel sends OnPreparePay Failed.
        PaymentMethodSelector.showSmartPaymentDialog(this, availability, defaultPaymentChannel,
                new PaymentMethodSelector.SmartPaymentListener() {
                    @Override
                    public void onPaymentMethodSelected(String selectedPaymentChannel) {
                        // The chosen channel becomes the stored default before Unity is told, so
                        // the next selector opens on it.
                        Log.d(TAG, "User selected payment method in prepare stage: " + selectedPaymentChannel);

                        // 保存支付方式选择
                        saveLastPaymentMethod(selectedPaymentChannel);

                        // 通知 Unity 准备支付，并指定支付方式
                        GameUtils.SendToUnityJsonMessage("OnPreparePay", "Success",
                                "productId", productId, "price", price, "gameOrderId", gameOrderId,
                                "riskControlInfo", "", "paymentChannel", selectedPaymentChannel);
                    }

                    @Override
                    public void onPaymentCancelled() {
                        // The Failed reply reports the channel that was preselected, because the
                        // user picked none.
                        Log.d(TAG, "Payment preparation cancelled by user");
                        String msg = "用户取消支付方式选择";
                        GameUtils.SendToUnityJsonMessage("OnPreparePay", "Failed",
                                "productId", productId, "gameOrderId", gameOrderId,
                                "paymentChannel", defaultPaymentChannel, "reason", msg);
                    }
                });
    }

    /**
     * 执行智能支付（已弃用，支付方式应在准备阶段确定）
     */
    @Deprecated
    private void executeSmartPayment(String productId, int price, String gameOrderId, String productName,
                                   String developerPayload, String paymentChannel) {
        // 这个方法现在不应该被调用
        Log.w(TAG, "executeSmartPayment is deprecated, payment method should be selected in doBuyPrepare stage");

        // 直接执行支付
        PaymentAvailability availability = checkPaymentAvailabilitySync();
        if (availability.getAvailableCount() > 0) {
            String fallbackChannel = availability.alipayAvailable ? Alipay.PAYMENT_CHANNEL : WeiXin.PAYMENT_CHANNEL;
            Log.w(TAG, "Using fallback payment method: " + fallbackChannel);
            executePay(productId, price, gameOrderId, productName, developerPayload, fallbackChannel);
        } else {
            GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                    "gameOrderId", gameOrderId, "paymentChannel", paymentChannel, "reason", "没有可用的支付方式");
        }
    }

    /**
     * 支付方式可用性信息类
     */
    public static class PaymentAvailability {
        /**
         * Filled in by checkPaymentAvailabilitySync; both flags start false.
         */
        public boolean alipayAvailable = false;
        public boolean wechatAvailable = false;

        /**
         * Returns 0, 1 or 2; callers branch on these three cases.
         */
        public int getAvailableCount() {
            int count = 0;
            if (alipayAvailable) count++;
            if (wechatAvailable) count++;
            return count;
        }

        /**
         * Returns the channel only when exactly one flag is set; with both or neither set it
         * returns null, so call it only after getAvailableCount returned 1.
         */
        public String getSingleAvailableMethod() {
            if (alipayAvailable && !wechatAvailable) {
                return Alipay.PAYMENT_CHANNEL;
            } else if (wechatAvailable && !alipayAvailable) {
                return WeiXin.PAYMENT_CHANNEL;
            }
            return null; // 多种方式可用或没有可用方式
        }

        /**
         * Maps a channel string to its flag; any string other than the two channel constants,
         * including null, gives false.
         */
        public boolean isMethodAvailable(String paymentMethod) {
            if (Alipay.PAYMENT_CHANNEL.equals(paymentMethod)) {
                return alipayAvailable;
            } else if (WeiXin.PAYMENT_CHANNEL.equals(paymentMethod)) {
                return wechatAvailable;
            }
            return false;
        }
    }

    /**
     * Re-detects channel availability on every call instead of caching it, because an app may be
     * installed or removed between payment stages.
     */
    private PaymentAvailability checkPaymentAvailabilitySync() {
        PaymentAvailability availability = new PaymentAvailability();

        try {
            // 检查支付宝SDK是否可用
            availability.alipayAvailable = isAlipayAvailable();

            // 检查微信支付是否可用
            Log.d(TAG, "=== 支付方式检测开始 ===");
            Log.d(TAG, "支付宝可用性: " + availability.alipayAvailable);

            Log.d(TAG, "开始检查微信支付可用性...");
            boolean wechatInstalled = WeiXin.isWeChatInstalled();
            Log.d(TAG, "微信安装检测结果: " + wechatInstalled);

            boolean wechatSupportAPI = WeiXin.isWeChatAppSupportAPI();
            Log.d(TAG, "微信API支持检测结果: " + wechatSupportAPI);

            // WeiXin counts as available only when the app is installed and also supports the
            // payment API; either check failing turns it off.
            availability.wechatAvailable = wechatInstalled && wechatSupportAPI;
            Log.d(TAG, "微信支付最终可用性: " + availability.wechatAvailable);

            Log.d(TAG, "可用支付方式总数: " + availability.getAvailableCount());
            Log.d(TAG, "=== 支付方式检测结束 ===");

        } catch (Exception e) {
            // On an exception the result falls back to Alipay available and WeiXin unavailable,
            // whatever the earlier checks had set.
            Log.e(TAG, "Error checking payment availability", e);
            // 发生异常时，假设支付宝可用
            availability.alipayAvailable = true;
            availability.wechatAvailable = false;
        }

        return availability;
    }

    /**
     * 检查支付宝是否可用
     */
    private boolean isAlipayAvailable() {
        // Looks for the Alipay SDK class on the classpath; a missing class means unavailable,
        // while any other error is reported as available.
        try {
            // 尝试加载支付宝相关类
            Class.forName("com.alipay.sdk.app.PayTask");
            Log.d(TAG, "Alipay SDK is available");
            return true;
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Alipay SDK not found", e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error checking Alipay availability", e);
            return true; // 保守策略，假设可用
        }
    }

    /**
     * Dispatches the order to the SDK of the given channel. Synchronous problems found here go to
     * handlePaymentFailureWithRetry; the SDK calls report their own results elsewhere.
     */
    private void executePay(String productId, int price, String gameOrderId, String productName,
                          String developerPayload, String paymentChannel) {
        try {
            // Counted before the channel is checked, so even an attempt rejected immediately uses
            // up one of the MAX_PAYMENT_ATTEMPTS tries.
            paymentAttempts++;
            Log.d(TAG, "Executing payment attempt " + paymentAttempts + " with channel: " + paymentChannel);

            if (Alipay.PAYMENT_CHANNEL.equals(paymentChannel)) {
                // 使用支付宝支付
                Log.d(TAG, "Executing Alipay payment");
                Alipay.doBuy(productId, price, gameOrderId, productName, developerPayload);
            } else if (WeiXin.PAYMENT_CHANNEL.equals(paymentChannel)) {
                // 使用微信支付
                Log.d(TAG, "Executing WeChat payment");
                // WeiXin is checked again right before paying; a missing app or an app without
                // payment support is treated as retryable.
                if (!WeiXin.isWeChatInstalled()) {
                    handlePaymentFailureWithRetry(gameOrderId, "未安装微信应用", true, paymentChannel);
                } else if (!WeiXin.isWeChatAppSupportAPI()) {
                    handlePaymentFailureWithRetry(gameOrderId, "微信版本过低，不支持支付功能", true, paymentChannel);
                } else {
                    WeiXin.doBuy(productId, price, gameOrderId, productName, developerPayload);
                }
            } else {
                Log.e(TAG, "Unsupported payment channel: " + paymentChannel);
                // An unrecognised channel is passed with canRetry false, so it ends directly in
                // OnPayFailed.
                handlePaymentFailureWithRetry(gameOrderId, "不支持的支付方式", false, paymentChannel);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error executing payment", e);
            // Any exception from the SDK call is retryable, and its message is appended to the
            // reason shown to the user.
            handlePaymentFailureWithRetry(gameOrderId, "支付执行异常: " + e.getMessage(), true, paymentChannel);
        }
    }

    /**
     * 处理支付失败并提供重试机制
     */
    public void handlePaymentFailureWithRetry(String gameOrderId, String reason, boolean canRetry, String lastPaymentChannel) {
        // Decides between a retry dialog and a final OnPayFailed. It is public, so callers outside
        // this class can report payment failures through it and share the same counter and pending
        // fields.
        Log.d(TAG, "=== 支付失败重试处理开始 ===");
        Log.d(TAG, "失败原因: " + reason);
        Log.d(TAG, "重试次数: " + paymentAttempts + "/" + MAX_PAYMENT_ATTEMPTS);
        Log.d(TAG, "是否可重试: " + canRetry);

        // Retry needs the full order, including name and payload that only doBuy sets; after
        // clearPaymentRetryInfo or before any doBuy, every failure is final.
        boolean hasCompletePaymentInfo = !TextUtils.isEmpty(pendingProductId) &&
                                       !TextUtils.isEmpty(pendingGameOrderId) &&
                                       !TextUtils.isEmpty(pendingProductName) &&
                                       !TextUtils.isEmpty(pendingSdkParam);

        Log.d(TAG, "支付信息完整性检查:");
        Log.d(TAG, "- pendingProductId: " + (TextUtils.isEmpty(pendingProductId) ? "空" : "有"));
        Log.d(TAG, "- pendingGameOrderId: " + (TextUtils.isEmpty(pendingGameOrderId) ? "空" : "有"));
        Log.d(TAG, "- pendingProductName: " + (TextUtils.isEmpty(pendingProductName) ? "空" : "有"));
        Log.d(TAG, "- pendingSdkParam: " + (TextUtils.isEmpty(pendingSdkParam) ? "空" : "有"));
        Log.d(TAG, "- 信息完整: " + hasCompletePaymentInfo);

        // Worked case: after the first failed executePay, paymentAttempts is 1 and 1 < 3 allows a
        // retry; after the third, paymentAttempts is 3 and the failure becomes final.
        if (canRetry && paymentAttempts < MAX_PAYMENT_ATTEMPTS && hasCompletePaymentInfo) {
            Log.d(TAG, "条件满足，开始重试流程");
            // 重新检查可用支付方式
            PaymentAvailability availability = checkPaymentAvailabilitySync();
            Log.d(TAG, "重试时可用支付方式: " + availability.getAvailableCount());

            // With both channels available the user may switch channel; with one, only that
            // channel is offered again.
            if (availability.getAvailableCount() > 1) {
                Log.d(TAG, "显示多选重试对话框");
                // 有多种支付方式可选，显示选择对话框
                showRetryPaymentDialog(reason, availability, lastPaymentChannel);
            } else if (availability.getAvailableCount() == 1) {
                Log.d(TAG, "显示单选重试对话框");
                // 只有一种支付方式，直接提示重试
                showSingleMethodRetryDialog(reason, availability.getSingleAvailableMethod());
            } else {
                // Availability is checked again here, so a channel lost since the failure can
                // leave nothing to retry with.
                Log.w(TAG, "没有可用的支付方式，结束重试");
                // 没有可用支付方式
                paymentAttempts = 0; // 重置重试次数
                GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                        "gameOrderId", gameOrderId, "paymentChannel", lastPaymentChannel, "reason", "没有可用的支付方式");
            }
        } else {
            // 不能重试或次数用完或信息不完整
            paymentAttempts = 0; // 重置重试次数
            // The reason is prefixed only when the order data is missing; a refused retry or an
            // exhausted budget keeps the original reason.
            String finalReason = reason;
            if (!hasCompletePaymentInfo) {
                finalReason = "支付信息不完整，无法重试: " + reason;
                Log.w(TAG, "支付信息不完整，无法重试");
            } else {
                Log.w(TAG, "不允许重试");
            }
            GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                    "gameOrderId", gameOrderId, "paymentChannel", lastPaymentChannel, "reason", finalReason);
        }
        Log.d(TAG, "=== 支付失败重试处理结束 ===");
    }

    /**
     * 显示重试支付对话框（多种支付方式）
     */
    private void showRetryPaymentDialog(String failureReason, PaymentAvailability availability, String lastUsedChannel) {
        // The preselection comes from the saved default, not from lastUsedChannel, which is used
        // only in the cancel reply.
        PaymentMethodSelector.showRetryPaymentDialog(this, failureReason, availability,
                getLastPaymentMethod(), new PaymentMethodSelector.SmartPaymentListener() {
            @Override
            public void onPaymentMethodSelected(String paymentChannel) {
                Log.d(TAG, "Retry with selected method: " + paymentChannel);
                // The new choice is saved, and the whole flow restarts through OnPreparePay
                // instead of calling executePay directly.
                saveLastPaymentMethod(paymentChannel);
                // 重启支付流程
                restartPaymentFlow(pendingProductId, pendingPrice, pendingGameOrderId,
                         pendingProductName, pendingSdkParam, paymentChannel);
            }

            @Override
            public void onPaymentCancelled() {
                Log.d(TAG, "Retry payment cancelled by user");
                // Cancelling ends the order: the counter is reset and the failure reported with
                // the channel that last failed.
                paymentAttempts = 0; // 重置重试次数
                GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                        "gameOrderId", pendingGameOrderId, "paymentChannel", lastUsedChannel, "reason", "用户取消重试支付");
            }
        });
    }

    /**
     * 显示单方式重试对话框
     */
    private void showSingleMethodRetryDialog(String failureReason, String paymentChannel) {
        // Any channel other than the WeiXin constant is labelled as Alipay in the prompt.
        String methodName = WeiXin.PAYMENT_CHANNEL.equals(paymentChannel) ? "微信支付" : "支付宝";

        // Not cancelable, so the dialog closes only through its two buttons and one of them always
        // decides the outcome.
        new AlertDialog.Builder(this)
                .setTitle("支付失败")
                .setMessage(failureReason + "\n\n是否重试" + methodName + "？")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries the same channel directly with the stored order; executePay
                        // raises the counter again, so a further failure is judged against the
                        // higher count.
                        Log.d(TAG, "Retry single method: " + paymentChannel);

                        // 直接重试原支付方式
                        executePay(pendingProductId, pendingPrice, pendingGameOrderId,
                                 pendingProductName, pendingSdkParam, paymentChannel);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining ends the order and frees the retry budget for the next
                        // purchase.
                        paymentAttempts = 0; // 重置重试次数
                        GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                                "gameOrderId", pendingGameOrderId, "paymentChannel", paymentChannel, "reason", "用户取消重试支付");
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 重新开始支付流程
     */
    private void restartPaymentFlow(String productId, int price, String gameOrderId,
                                   String productName, String developerPayload, String paymentChannel) {
        // Asks Unity to start the purchase again from the prepare reply with the newly chosen
        // channel; paymentAttempts is not reset, so retries keep counting across the restart.
        Log.d(TAG, "🔄 重新开始支付流程 - 从OnPreparePay开始");

        // 重要：重新通知Unity开始整个支付流程（OnPreparePay）
        Log.d(TAG, "通知Unity重新准备支付: productId=" + pendingProductId +
              ", price=" + pendingPrice + ", gameOrderId=" + pendingGameOrderId);

        // retryAttempt carries the current counter, for example "1" after one failed attempt, so
        // Unity can see that this prepare reply comes from a retry.
        GameUtils.SendToUnityJsonMessage("OnPreparePay", "Success",
                "productId", productId, "price", String.valueOf(price), "gameOrderId", gameOrderId,
                "riskControlInfo", "", "paymentChannel", paymentChannel,
                "retryAttempt", String.valueOf(paymentAttempts), "reason", "重新开始支付流程");

        Log.d(TAG, "已通知Unity重新开始支付流程");
    }

    /**
     * 获取上次使用的支付方式
     */
    private String getLastPaymentMethod() {
        // Returns an empty string when no channel has been saved; callers test isEmpty instead of
        // null.
        SharedPreferences prefs = getSharedPreferences(PREF_PAYMENT, MODE_PRIVATE);
        return prefs.getString(PREF_LAST_PAYMENT_METHOD, "");
    }

    /**
     * 保存上次使用的支付方式
     */
    private void saveLastPaymentMethod(String paymentMethod) {
        SharedPreferences prefs = getSharedPreferences(PREF_PAYMENT, MODE_PRIVATE);
        // apply writes asynchronously, so the call returns without waiting for the disk write.
        prefs.edit().putString(PREF_LAST_PAYMENT_METHOD, paymentMethod).apply();
        Log.d(TAG, "Saved last payment method: " + paymentMethod);
    }

    /**
     * 清除支付重试信息
     */
    public void clearPaymentRetryInfo() {
        // After this, hasCompletePaymentInfo is false, so any later failure report goes straight
        // to OnPayFailed.
        paymentAttempts = 0;
        pendingProductId = null;
        pendingPrice = 0;
        pendingGameOrderId = null;
        pendingProductName = null;
        pendingSdkParam = null;
    }

    public void doBuyFinished(String channelOrderId, String productId, String paymentChannel) {
        Log.d(TAG, "doBuyFinished: " + channelOrderId + ", " + productId + ", " + paymentChannel);
    }


    /**
     * Reads a remote feature flag from PostHog, returning def when the SDK is not ready, when the
     * lookup throws, or when the flag value is "control".
     */
    public String getConfigVersion(String key, String def) {
        if (!checkSDKInited()) {
            Log.d(TAG, "SDK未初始化, 跳过配置获取");
            return def;
        }
        String result = def;
        try {
            // A flag value that is not a String throws ClassCastException here; result keeps def
            // because the assignment never happens.
            result = (String) PostHog.with(this).getFeatureFlag(key, def);
            Log.i(TAG, "getConfigVersion:" + key + "-" + def + "=" + result);
            // The "control" variant is mapped to def, so callers see the same value as if no
            // experiment applied.
            if ("control".equals(result)) {
                result = def;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Sends one event to both MobclickAgent and PostHog, and forwards three specific event keys to
     * ConvertReportHelper as conversion events. Any exception is only logged.
     */
    public void logEvent(String key, HashMap<String, Object> dic) {
        if (!checkSDKInited()) {
            Log.d(TAG, "SDK未初始化, 跳过事件：" + key);
            return;
        }
        try {
            // Without properties the event is sent by name alone to both services.
            if (dic == null) {
                MobclickAgent.onEvent(this, key);
                PostHog.with(this).capture(key);
            } else {
                HashMap<String, String> map = new HashMap<>();
                Properties properties = new Properties();
                for (String mapKey : dic.keySet()) {
                    Object value = dic.get(mapKey);
                    // Null values are dropped; MobclickAgent receives each value's toString text,
                    // while PostHog receives the original object.
                    if (value != null) {
                        map.put(mapKey, value.toString());
                        properties.putValue(mapKey, value);
                    }
                }
                MobclickAgent.onEvent(this, key, map);
                PostHog.with(this).capture(key, properties);
            }
            // Runs after the analytics calls; with a null dic, a shop_buy_succeed event throws
            // NullPointerException here, which the outer catch logs.
            if (key.equals("shop_buy_succeed")) {
                String title = dic.get("item").toString();
                String orderId = dic.get("id").toString();
                String payId = dic.get("paymentChannel").toString();
                boolean isSandbox = dic.get("isSandbox").equals("true");
                String amount = dic.get("amount").toString();
                // The amount text must be a whole number; a value such as "6" reports price 6,
                // while "6.00" throws and skips the purchase report.
                int price = amount != null ? Integer.parseInt(amount) : 0;
                // Reported as a count of 1 in currency "¥", marked as successful, with the
                // paymentChannel value as the payment id.
                ConvertReportHelper.onEventPurchase("gift",
                        title,
                        orderId,
                        1,
                        payId,
                        "¥",
                        true,
                        price
                );
            } else if (key.equals("register")) {
                boolean isSuccess = true;
                // Every register event is reported as a successful registration with the fixed
                // channel "wechat".
                ConvertReportHelper.onEventRegister("wechat", isSuccess);
            } else if (key.equals("ad_show_end")) {
                // The conversion event carries the original event key under origin_event; put can
                // only throw JSONException here, which is printed and does not stop the report.
                JSONObject props = new JSONObject();
                try {
                    props.put("origin_event", key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ConvertReportHelper.onEventV3("game_addiction", props);
            }
        } catch (Exception ex) {
            // One catch covers the analytics calls and the conversion reports, so a failure in one
            // part stops the remaining steps of the same call.
            Log.e(TAG, ex.getMessage());
        }
    }

    private void getPurchasesListInternal(boolean isBeforeTOS) {
    }

    public void getPurchasesList(boolean isBeforeTOS) {
        Log.w(TAG, "isGetPurchasesList => " + isGetPurchasesList + " tos:" + isBeforeTOS);

    }

    public boolean isRewardedVideoReady() {
        return true;
    }
    public boolean isLogin() {
        return false;
    }
    public boolean isRunCloudGame() {
        return false;
    }

    public boolean isRewardedVideoLoading() {
        return !isRewardedVideoReady();
    }

    public boolean isRewardedVideoAvailable() {
        return isRewardedVideoReady();
    }

    public boolean isInterstitialReady() {
        return true;
    }

    public void loadRewardedVideo() {

    }

    public void showRewardedVideo() {

    }

    public void loadInterstitial() {

    }

    public void showInterstitial() {
    }

    public void googleplayBuy(String productId, String isSub, String custom) {
    }

    public void doLogin(String Extra) {
    }

    public void logout() {
    }

    public void getSubscribeList(String[] list) {

    }

    public void getIAPProducts(String[] subList, String[] productList) {
    }

    public void getProductsList(String[] list) {
    }


    public void switchLogin() {
    }

    public void setCustomHeader(int level, int scene_id, int scene_lev) {
    }

    public void doInitSdk(String gameid) {

    }

    public void checkLoginToken(String Extra) {

    }

    public void afEvent(String id,String ts) {

    }

    /**
     * 检查SDK是否初始化
     */
    private boolean checkSDKInited() {
        // Once true, the flag is cached and the application is not asked again; while false, each
        // call re-reads the application's isSDKInited field.
        if (!isSDKInited) {
            try {
                isSDKInited = ((GameUnityApp)getApplication()).isSDKInited;
            } catch (Exception e) {
                Log.e(TAG, "onUserAgreed error", e);
            }
        }
        return isSDKInited;
    }

    /**
     * 用户同意后调用
     */
    public void onUserAgreed() {
        Log.d(TAG, "onUserAgreed");
        try {
            // Order matters: the agreement is recorded and the application SDKs initialised before
            // BDConvert is set up with this activity.
            GameUnityApp gameUnityApp = (GameUnityApp)getApplication();
            gameUnityApp.setUserAgreed(true);
            gameUnityApp.initSDK();
            BDConvert.INSTANCE.init(gameUnityApp, this);
        } catch (Exception e) {
            Log.e(TAG, "onUserAgreed error", e);
        }
    }

    /**
     * 用户身份识别成功
     */
    public void onUserSignIn(String id, String name, int registerDay, int activeDay){
        // Identifies the user to both MobclickAgent and PostHog, with name and day counters as
        // PostHog properties.
        Log.d(TAG, "onUserSignIn: " + id);
        try {
            MobclickAgent.onProfileSignIn(id);
            Properties props = new Properties();
            props.put("name", name);
            props.put("register_day", registerDay);
            props.put("active_day", activeDay);
            PostHog.with(this).identify(id, props);
            // Set only after both identify calls succeed; an exception leaves it unchanged.
            isUserLogined = true;
        } catch (Exception e) {
            Log.e(TAG, "onUserSignIn error", e);
        }
    }

    

    /**
     * Runtime permissions exist from API 23 (M); below that every permission counts as granted.
     */
    public boolean checkPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求权限
     *
     * @param permission 权限名称
     * @param reason 请求原因（可选）
     */
    public void requestPermission(String permission, String reason) {
        Log.d(TAG, "requestPermission: " + permission + " reason: " + reason);

        // Every path ends in OnPermissionResult, sent either here at once or later from a dialog
        // or onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android 版本低于 6.0，直接发送结果
            GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Granted", "permission", permission);
            return;
        }

        if (checkPermission(permission)) {
            // 权限已授予
            GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Granted", "permission", permission);
            return;
        }

        // Stored before any dialog opens so that onResume can report the permission if it is
        // granted from outside this flow.
        currentRequestingPermission = permission;

        // 检查是否应该显示理由
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // 用户之前拒绝过，显示理由对话框
            showPermissionRationaleDialog(permission, reason);
        } else {
            // 首次请求或者用户选择了"不再询问"，直接请求权限
            requestPermissionDirect(permission);
        }
    }

    private void showPermissionRationaleDialog(String permission, String reason) {
        // A call arriving while the rationale dialog is open returns without showing anything and
        // without replying to Unity.
        if (isShowingPermissionDialog) {
            return;
        }

        isShowingPermissionDialog = true;

        // The built-in text is used when the map has no entry or an empty one.
        String permissionDesc = PERMISSION_DESCRIPTIONS.get(permission);
        if (TextUtils.isEmpty(permissionDesc)) {
            permissionDesc = "应用需要使用此权限来提供相关功能";
        }

        // The caller's reason, if any, is placed above the built-in description; otherwise the
        // message starts with the description.
        String message = !TextUtils.isEmpty(reason) ?
            reason + "\n\n" + permissionDesc + "\n\n您可以选择：\n" +
            "• 同意：正常使用相关功能\n" +
            "• 拒绝：相关功能将无法使用，但不影响其他功能" :
            permissionDesc + "\n\n您可以选择：\n" +
            "• 同意：正常使用相关功能\n" +
            "• 拒绝：相关功能将无法使用，但不影响其他功能";

        new AlertDialog.Builder(this)
            .setTitle("权限申请说明")
            .setMessage(message)
            .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The guard is cleared before the system request starts, so a later call can
                    // show the dialog again.
                    isShowingPermissionDialog = false;
                    requestPermissionDirect(permission);
                }
            })
            .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isShowingPermissionDialog = false;
                    GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Denied", "permission", permission);
                }
            })
            .setNeutralButton("了解更多", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The detail dialog does not set the guard, so the flag stays cleared while it
                    // is shown.
                    isShowingPermissionDialog = false;
                    showPermissionDetailDialog(permission, reason);
                }
            })
            .setCancelable(false)
            .show();
    }


    private void showPermissionDetailDialog(String permission, String reason) {
        // Unlike the rationale dialog, only a null lookup falls back here; an empty entry would be
        // shown as is.
        String permissionDesc = PERMISSION_DESCRIPTIONS.get(permission);
        String detailMessage = "权限详细说明：\n\n" +
            (permissionDesc != null ? permissionDesc : "应用需要使用此权限来提供相关功能") + "\n\n" +
            "隐私承诺：\n" +
            "• 我们严格遵守相关法律法规\n" +
            "• 仅在必要时使用权限\n" +
            "• 不会收集与功能无关的信息\n" +
            "• 您可以随时在设置中撤销权限";

        new AlertDialog.Builder(this)
            .setTitle("权限详细说明")
            .setMessage(detailMessage)
            .setPositiveButton("同意授权", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Goes straight to the system request without checking the rationale state
                    // again.
                    requestPermissionDirect(permission);
                }
            })
            .setNegativeButton("暂不授权", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Denied", "permission", permission);
                }
            })
            .setCancelable(false)
            .show();
    }

    private void requestPermissionDirect(String permission) {
        // Requests exactly one permission; onRequestPermissionsResult reads only index 0.
        ActivityCompat.requestPermissions(this,
            new String[]{permission},
            PERMISSION_REQUEST_CODE);
    }


    /**
     * 尝试跳转到应用设置页面
     */
    public void openAppSettings() {
        // Opens this app's detail page in the system settings and tells Unity SettingsOpened right
        // after startActivity returns.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            GameUtils.SendToUnityJsonMessage("OnPermissionAction", "SettingsOpened");
        } catch (Exception e) {
            Log.e(TAG, "openAppSettings error", e);
            // On failure only a toast is shown; Unity receives no message for this case.
            Toast.makeText(this, "无法打开设置页面", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode +
              ", permissions=" + Arrays.toString(permissions));
        // An empty permissions array, which the system can deliver when a request is interrupted,
        // sends nothing and leaves currentRequestingPermission set.
        if (requestCode == PERMISSION_REQUEST_CODE && permissions.length > 0) {
            try {
                // Only the first entry is read, which matches requestPermissionDirect asking for a
                // single permission.
                String permission = permissions[0];
                boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (isGranted) {
                    // 权限授予成功
                    GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Granted", "permission", permission);
                } else {
                    // 权限被拒绝
                    final boolean isPermissionPermanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    // After a denial, a false rationale flag is taken to mean "don't ask again",
                    // so the user is pointed to the settings instead of getting a plain Denied.
                    if (isPermissionPermanentlyDenied) {
                        // 权限被永久拒绝
                        showPermissionPermanentlyDeniedDialog(permission);
                    } else {
                        // 本次被拒绝
                        GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Denied", "permission", permission);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onRequestPermissionsResult error", e);
                GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Error", "error", e.getMessage());
            }
            // Cleared once a result is handled, so a later onResume no longer reports this
            // permission, unless the permanently-denied dialog sends the user to the settings.
            currentRequestingPermission = "";
        }
    }

    // 权限被永久拒绝时的对话框
    private void showPermissionPermanentlyDeniedDialog(String permission) {
        // A permission without a map entry gets a generic sentence instead of its description.
        String permissionDesc = PERMISSION_DESCRIPTIONS.get(permission);
        String message = "检测到权限被永久拒绝。\n\n" +
            (permissionDesc != null ? permissionDesc : "此权限对于应用功能很重要") +
            "\n\n如需使用相关功能，请前往设置手动开启权限。";

        new AlertDialog.Builder(this)
            .setTitle("权限设置")
            .setMessage(message)
            .setPositiveButton("前往设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set again because onRequestPermissionsResult clears it after this dialog
                    // opens; onResume then reports Granted if the user enables the permission in
                    // settings.
                    currentRequestingPermission = permission;
                    openAppSettings();
                }
            })
            .setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Unity receives PermanentlyDenied only from this button; the settings path
                    // reports later through onResume.
                    GameUtils.SendToUnityJsonMessage("OnPermissionResult", "PermanentlyDenied", "permission", permission);
                }
            })
            .setCancelable(false)
            .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 从设置页面返回后检查权限状态
        if (!TextUtils.isEmpty(currentRequestingPermission)) {
            // Only a grant is reported; if the permission is still missing, nothing is sent and
            // the field stays set, so the next onResume checks again.
            if (checkPermission(currentRequestingPermission)) {
                GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Granted", "permission", currentRequestingPermission);
                currentRequestingPermission = "";
            }
        }
    }


    public void getPermissionDescription(String permission) {
        // The description is delivered as the status argument of OnPermissionDescription, with the
        // permission name as a field; unlisted permissions get a generic text.
        String description = PERMISSION_DESCRIPTIONS.get(permission);
        if (description == null) {
            description = "此权限用于提供相关功能";
        }

        // 直接返回给 Unity
        GameUtils.SendToUnityJsonMessage("OnPermissionDescription", description, "permission", permission);
    }

}
