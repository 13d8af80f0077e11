/*
 * Shared static helpers for the Robolectric tests. launch starts the game as the launcher would
 * and keeps its controller in a static field. installWeChat registers a fake com.tencent.mm
 * package with the package manager. The game's replies come back through the log: the UnityPlayer
 * stub logs each message under its tag, messages parses those lines back into method and body, and
 * last and lastStatus pick out the newest one. click and await drive the main looper, so work
 * posted to it runs before a check reads the result.
 */
package com.calveno.survivorio.andcn;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The device's and the game's part in the tests: launching, WeChat, the dialogs and Unity's messages. */
final class TestSupport {
    /** The certificate that the WeChat OpenSDK accepts for the package com.tencent.mm. */
    static final String WECHAT_SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /**
     * Overwritten by every launch, so it always holds the most recently launched activity.
     */
    static ActivityController<GameActivity> controller;

    /** Launches the manifest's launcher activity, as Android does. */
    static GameActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher entry, so a change to the
        // manifest changes which activity starts here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through creation to the resumed, visible state before it is
        // returned.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        return controller.get();
    }

    /** Installs a WeChat that the OpenSDK accepts and that takes pay requests. */
    static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature(WECHAT_SIGNATURE)};
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // After this, package manager queries for com.tencent.mm find the package with this
        // signature and meta-data.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Every message that reached the game, oldest first, as {method, json}. */
    static List<String[]> messages() {
        List<String[]> all = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // The stub logs "gameObject.method message", so a split at the first space keeps a
            // JSON body with spaces in one piece.
            String[] parts = item.msg.split(" ", 2);
            // Dropping everything up to the first dot leaves only the method, so "Obj.OnPayFailed
            // {...}" becomes {"OnPayFailed", "{...}"}.
            all.add(new String[]{parts[0].substring(parts[0].indexOf('.') + 1), parts[1]});
        }
        return all;
    }

    /** The last message to the game's method, or null. */
    static JSONObject last(String method) {
        // Runs the tasks posted to the main looper first, so that replies the game has not yet
        // logged are counted.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject found = null;
        try {
            for (String[] message : messages()) {
                // No early exit, so each later match replaces the earlier one and the newest wins;
                // when nothing matches, the result stays null.
                if (message[0].equals(method)) {
                    found = new JSONObject(message[1]);
                }
            }
        } catch (JSONException e) {
            // A body that is not valid JSON fails the test rather than being returned as null.
            throw new AssertionError(e);
        }
        return found;
    }

    static String lastStatus(String method) {
        JSONObject message = last(method);
        // optString gives an empty string when the message has no status key, so null means only
        // that no message arrived.
        return message == null ? null : message.optString("status");
    }

    /** Clicks the view with this tag in the newest dialog. */
    static void click(String tag) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // findViewWithTag gives null when no view carries the tag, so a wrong tag ends in a
        // NullPointerException here.
        dialog.getWindow().getDecorView().findViewWithTag(tag).performClick();
        // The click's handlers may post work, so the looper is drained before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for the main thread to reach the condition, e.g. after Alipay's thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, because the condition may wait on a real background
        // thread and not on Robolectric's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Each round runs the main-thread work that the other thread has posted since the last
            // round, then checks the condition again after a 20 ms sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static String messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static String logsOf(String tag) {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Each entry ends with a newline, and a tag with no entries gives an empty string.
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }
}
