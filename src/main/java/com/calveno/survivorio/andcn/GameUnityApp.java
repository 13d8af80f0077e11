/*
 * Starts the Umeng and PostHog SDKs for the app. onCreate always pre-initialises Umeng, and it
 * calls initSDK only when a stored consent flag is true. setUserAgreed stores that flag for later
 * starts, and isSDKInited records whether initSDK has run in this process.
 */
package com.calveno.survivorio.andcn;

import android.app.Application;
import android.util.Log;

import com.posthog.android.PostHog;
import com.umeng.commonsdk.UMConfigure;

/**
 * The analytics SDKs start only after the user's consent, which is stored so that later starts
 * turn them on again.
 */
public class GameUnityApp extends Application {
    public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String UMENG_CHANNEL = "android_cn";
    private static final String PREF_USER_AGREED = "user_agreed";

    public boolean isSDKInited = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Umeng's privacy rules allow only its pre-init before consent.
        UMConfigure.preInit(this, UMENG_APP_KEY, UMENG_CHANNEL);
        // The flag defaults to false, so a first start, or a start after the store is cleared,
        // waits for consent.
        if (SharedPreferencesUtils.getBoolean(this, PREF_USER_AGREED, false)) {
            initSDK();
        }
    }

    public void setUserAgreed(boolean agreed) {
        // Only stores the flag; starting the SDKs in the running process needs a separate initSDK
        // call.
        SharedPreferencesUtils.setBoolean(this, PREF_USER_AGREED, agreed);
    }

    public void initSDK() {
        UMConfigure.init(this, UMENG_APP_KEY, UMENG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, "");
        // Without an instance, PostHog builds one from the string resources posthog_api_key and
        // posthog_host.
        PostHog.with(this);
        isSDKInited = true;
        Log.d("ZKIO", "SDK inited");
    }
}
