/*
 * Tests GameActivity's runtime permission flow as Unity sees it through OnPermissionResult,
 * OnPermissionAction and OnPermissionDescription. A held permission answers Granted without
 * asking. A system request answers Granted, Denied or Error, and a denial with no rationale offers
 * the app settings. A rationale dialog can agree, deny or explain, a grant made in the settings is
 * reported on the next resume, and descriptions fall back for unlisted permissions.
 */
package com.calveno.survivorio.andcn;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.calveno.survivorio.andcn.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * The code GameActivity's permission requests use; requested() checks it, and results that
     * carry any other code send nothing.
     */
    private static final int REQUEST_CODE = 15888;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets what shouldShowRequestPermissionRationale returns, which picks between the rationale
     * dialog and the permanently denied path.
     */
    private void rationale(String permission, boolean show) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    /**
     * Clicks a button on the newest alert dialog and idles the main looper so its posted work has
     * run; it returns the dialog that was pressed, not any dialog the click opened.
     */
    private static AlertDialog press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String[] requested(GameActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(REQUEST_CODE, request.requestCode);
        return request.requestedPermissions;
    }

    @Test
    public void heldPermissionIsGrantedAtOnce() {
        shadowOf(app).grantPermissions(CAMERA);
        GameActivity activity = launch();

        activity.requestPermission(CAMERA, "");

        assertTrue(activity.checkPermission(CAMERA));
        assertFalse(activity.checkPermission(Manifest.permission.RECORD_AUDIO));
        assertEquals("Granted", lastStatus("OnPermissionResult"));
        // A permission that is already held sends no system request at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void systemRequestAnswersGrantedOrDenied() {
        GameActivity activity = launch();
        activity.requestPermission(CAMERA, "");
        assertArrayEquals(new String[]{CAMERA}, requested(activity));

        activity.onRequestPermissionsResult(REQUEST_CODE, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Granted", lastStatus("OnPermissionResult"));
        rationale(CAMERA, true);
        // With a rationale to show, a denial is a plain Denied and not the permanently denied
        // path.
        activity.onRequestPermissionsResult(REQUEST_CODE, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Denied", lastStatus("OnPermissionResult"));
        // The wrong request code sends nothing and an empty results array gives Error, so four
        // calls produce three messages.
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(REQUEST_CODE, new String[]{CAMERA}, new int[0]);
        assertEquals("Error", lastStatus("OnPermissionResult"));
        assertEquals(3, messages().size());
    }

    @Test
    public void permanentlyDeniedOffersTheAppSettings() {
        GameActivity activity = launch();
        int[] denied = {PackageManager.PERMISSION_DENIED};

        activity.requestPermission(CAMERA, "");
        // No rationale flag is set, so this denial counts as permanent and opens the settings
        // dialog.
        activity.onRequestPermissionsResult(REQUEST_CODE, new String[]{CAMERA}, denied);
        press(BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals("SettingsOpened", lastStatus("OnPermissionAction"));
        // The user grants it in the settings and comes back.
        shadowOf(app).grantPermissions(CAMERA);
        // The grant is noticed on the resume that follows the settings screen.
        controller.pause().resume();
        assertEquals("Granted", lastStatus("OnPermissionResult"));

        activity.onRequestPermissionsResult(REQUEST_CODE, new String[]{CAMERA}, denied);
        press(BUTTON_NEGATIVE);
        assertEquals("PermanentlyDenied", lastStatus("OnPermissionResult"));
    }

    @Test
    public void rationaleDialogAgreesDeniesOrExplains() {
        GameActivity activity = launch();
        rationale(CAMERA, true);

        activity.requestPermission(CAMERA, "扫码需要相机");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(messageOf(first).startsWith("扫码需要相机\n\n相机权限用于拍照分享和头像设置功能"));
        // A second request while the rationale dialog is showing opens no new dialog.
        activity.requestPermission(CAMERA, "扫码需要相机");
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        press(BUTTON_POSITIVE);
        assertArrayEquals(new String[]{CAMERA}, requested(activity));

        activity.requestPermission(CAMERA, "");
        press(BUTTON_NEGATIVE);
        assertEquals("Denied", lastStatus("OnPermissionResult"));

        String other = Manifest.permission.READ_CONTACTS;
        rationale(other, true);
        activity.requestPermission(other, "");
        // The neutral button opens a detail dialog; READ_CONTACTS has no listed text, so the
        // detail begins with the generic sentence, and its positive button makes the system
        // request.
        press(BUTTON_NEUTRAL);
        AlertDialog detail = press(BUTTON_POSITIVE);
        assertTrue(messageOf(detail).startsWith("权限详细说明：\n\n应用需要使用此权限来提供相关功能"));
        assertArrayEquals(new String[]{other}, requested(activity));
        activity.requestPermission(other, "");
        press(BUTTON_NEUTRAL);
        // Declining from the detail dialog answers with the permission name; the whole test sends
        // only this message and the Denied above.
        press(BUTTON_NEGATIVE);
        assertEquals(other, last("OnPermissionResult").optString("permission"));
        assertEquals(2, messages().size());
    }

    @Test
    public void grantMadeLaterInSettingsIsReportedOnResume() {
        GameActivity activity = launch();
        activity.requestPermission(CAMERA, "");
        controller.pause().resume();
        assertTrue(messages().isEmpty());

        shadowOf(app).grantPermissions(CAMERA);
        controller.pause().resume();
        // The second resume after the grant sends no second Granted, so a grant is reported once.
        controller.pause().resume();

        assertEquals("Granted", lastStatus("OnPermissionResult"));
        assertEquals(1, messages().size());
    }

    @Test
    public void descriptionFallsBackForAnUnlistedPermission() {
        GameActivity activity = launch();

        activity.getPermissionDescription(CAMERA);
        assertEquals("相机权限用于拍照分享和头像设置功能", lastStatus("OnPermissionDescription"));
        // READ_CONTACTS gets the fallback text, and the message echoes the permission.
        activity.getPermissionDescription(Manifest.permission.READ_CONTACTS);

        assertEquals("此权限用于提供相关功能", lastStatus("OnPermissionDescription"));
        assertEquals(Manifest.permission.READ_CONTACTS, last("OnPermissionDescription").optString("permission"));
    }
}
