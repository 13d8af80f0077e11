/*
 * Launches the app's launcher activity under Robolectric, with INTERNET granted as it is at
 * install, then makes the calls the Unity game would make: a camera permission request, a
 * permission description, a purchase prepare, the user's consent and one analytics event. Every
 * message sent to Unity is logged under UnityPlayer.TAG, and the test prints each one without
 * asserting anything.
 */
package com.calveno.survivorio.andcn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

/**
 * The README's start: Robolectric launches the manifest's launcher activity as Android does, then
 * this plays the Unity game's part and prints every message that the game receives.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Android grants the manifest's INTERNET permission at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start and resume, so the calls below reach a
        // running activity that received the same launch intent the launcher would send.
        GameActivity activity = (GameActivity) Robolectric.buildActivity(GameActivity.class, launch).setup().get();

        // The game's part.
        activity.requestPermission(Manifest.permission.CAMERA, "扫码需要相机");
        activity.getPermissionDescription(Manifest.permission.CAMERA);
        activity.doBuyPrepare("gem_pack_1", "6", "order-1001", "SELECT");
        // Consent comes before logEvent because, as AnalyticsTest shows, events logged before
        // consent reach no SDK.
        activity.onUserAgreed();
        HashMap<String, Object> event = new HashMap<>();
        event.put("level", 3);
        activity.logEvent("level_up", event);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("game received: " + item.msg);
        }
    }
}
