/*
 * Launches the phone permission reminder screen with onboarding marked done and a "phone" feature
 * registered through PermissionUtils. It checks the two outcomes. With READ_PHONE_STATE missing,
 * the screen requests it, and a denial shows a toast and finishes the screen. With the permission
 * already granted, the screen finishes without asking.
 */
package com.zenrivio.permission.reminders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhonePermissionReqActivityTest {
    /**
     * The one permission the "phone" feature is registered with, also used as the expected request
     * and the grant.
     */
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};

    @After
    public void forgetTheFeature() {
        // The feature registration is static, so it is reset to an empty permission list to keep
        // it from reaching other tests.
        PermissionUtils.registerFeaturePermissions("phone", false, false, false, new String[0]);
    }

    /**
     * Sets both onboarding flags before launch so the activity runs its permission path;
     * "launched_frm" names where it was opened from.
     */
    private PhonePermissionReqActivity open(Application app) {
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        Intent intent = new Intent(app, PhonePermissionReqActivity.class).putExtra("launched_frm", "Accessibility");
        return Robolectric.buildActivity(PhonePermissionReqActivity.class, intent).setup().get();
    }

    @Test
    public void asksForTheMissingPhonePermissionAndTellsWhenItIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionUtils.registerFeaturePermissions("phone", false, false, false, PHONE);

        PhonePermissionReqActivity activity = open(app);
        // The request the activity made while being set up, holding both the permissions and the
        // request code the result must echo.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PHONE, request.requestedPermissions);
        // Feeds a denial back with the same request code, as the system would after the dialog.
        activity.onRequestPermissionsResult(request.requestCode, PHONE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.ws_no_permissions_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // once granted, the screen closes at once and asks nothing
        shadowOf(app).grantPermissions(PHONE);
        activity = open(app);
        assertTrue(activity.isFinishing());
        // Null means no permission request was made by this second instance.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
