/*
 * Robolectric checks of startup. Launching through the manifest's launcher intent must give a
 * GameActivity that runs in GameUnityApp and is registered as GameActivity's static instance. A
 * later intent delivered to the running activity must replace the intent it reports.
 */
package com.calveno.survivorio.andcn;

import static com.calveno.survivorio.andcn.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchStartsGameActivityInGameUnityAppWithWeChatApi() {
        GameActivity activity = launch();

        assertTrue(activity.getApplication() instanceof GameUnityApp);
        assertSame(activity, GameActivity.getInstance());
        // WeChat is not installed in this test, yet a buy whose parameters "{}" lack a prepay id
        // still reaches the game as an OnPayFailed message.
        WeiXin.doBuy("gem", 6, "o1", "Gem", "{}");
        assertEquals("Missing prepayId parameter", last("OnPayFailed").optString("receipt"));
    }

    @Test
    public void newIntentReplacesTheLaunchIntent() {
        GameActivity activity = launch();
        Intent intent = new Intent("com.calveno.survivorio.andcn.NOTIFY").putExtra(GameActivity.EXTRA_MSG_ID, "7");

        activity.onNewIntent(intent);

        assertSame(intent, activity.getIntent());
    }
}
