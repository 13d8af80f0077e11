/*
 * Tests that analytics wait for consent. Before onUserAgreed, logEvent leaves no BDConvert log and
 * getConfigVersion answers its default. After consent the SDKs are inited, events are reported as
 * conversions, and sign-in and config go through PostHog. The last test builds a second
 * Application to show that consent stored on one start turns the SDKs on at the next.
 */
package com.calveno.survivorio.andcn;

import static com.calveno.survivorio.andcn.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.bytedance.ads.convert.BDConvert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantInternet() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    /**
     * These are the fields the expected purchase line in consentStartsTheSdksAndReportsConversions
     * is built from.
     */
    private static HashMap<String, Object> purchase() {
        HashMap<String, Object> dic = new HashMap<>();
        dic.put("item", "Gem");
        dic.put("id", "o1");
        dic.put("paymentChannel", "ALIPAY");
        dic.put("isSandbox", "false");
        dic.put("amount", 6);
        return dic;
    }

    @Test
    public void eventsAndConfigWaitForConsent() {
        GameActivity activity = launch();

        activity.logEvent("shop_buy_succeed", purchase());

        assertEquals("", logsOf(BDConvert.TAG));
        assertEquals("def", activity.getConfigVersion("new_shop", "def"));
        assertFalse(((GameUnityApp) app).isSDKInited);
    }

    @Test
    public void consentStartsTheSdksAndReportsConversions() {
        GameActivity activity = launch();

        activity.onUserAgreed();
        activity.logEvent("shop_buy_succeed", purchase());
        // Four events give only three lines: level_up leaves no BDConvert line, and ad_show_end is
        // reported as game_addiction with its origin_event.
        activity.logEvent("register", null);
        activity.logEvent("ad_show_end", new HashMap<>());
        activity.logEvent("level_up", null);

        assertTrue(((GameUnityApp) app).isSDKInited);
        assertEquals("init com.calveno.survivorio.andcn GameActivity\n"
                + "purchase gift Gem o1 1 ALIPAY ¥ true 6\n"
                + "register wechat true\n"
                + "event game_addiction {\"origin_event\":\"ad_show_end\"}\n", logsOf(BDConvert.TAG));
    }

    @Test
    public void signInAndConfigGoThroughPostHog() {
        GameActivity activity = launch();
        activity.onUserAgreed();

        activity.onUserSignIn("u1", "Hero", 3, 2);

        assertFalse(logsOf(GameActivity.TAG).contains("onUserSignIn error"));
        assertEquals("def", activity.getConfigVersion("no_such_flag", "def"));
        // An unknown flag falls back to the default, and the log line records the key, the default
        // and the answer.
        assertTrue(logsOf(GameActivity.TAG).contains("getConfigVersion:no_such_flag-def=def"));
    }

    @Test
    public void consentStoredOnAnEarlierStartTurnsTheSdksOnAgain() {
        GameUnityApp first = (GameUnityApp) app;
        first.setUserAgreed(true);

        // A second GameUnityApp attached to the first one's base context reads the same stored
        // preferences, as the next process start would.
        GameUnityApp second = new GameUnityApp();
        ReflectionHelpers.callInstanceMethod(Application.class, second, "attach",
                ClassParameter.from(Context.class, first.getBaseContext()));
        second.onCreate();

        // setUserAgreed only stores the flag, so the running instance stays un-inited while the
        // new one inits in its onCreate.
        assertFalse(first.isSDKInited);
        assertTrue(second.isSDKInited);
    }
}
