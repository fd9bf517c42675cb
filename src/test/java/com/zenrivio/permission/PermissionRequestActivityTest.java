package com.zenrivio.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.activities.OnBoardingPermissionsActivity;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.mms.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** The permission screen's draw-over-apps tick and the system-settings step open the system's request; the grant answers OK. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theDrawOverAppsTickOpensTheSystemRequestAndTheGrantAnswersOk() {
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        ShadowSettings.setCanDrawOverlays(false);
        Activity permissions = Robolectric.buildActivity(OnBoardingPermissionsActivity.class,
                IntentFactory.createIntent(app, "mcafee.intent.action.onboarding_permissions")).setup().get();
        ((CompoundButton) permissions.findViewById(R.id.chk_draw_overlay)).setChecked(true);

        Intent tick = shadowOf(permissions).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), app.getPackageManager().resolveActivity(tick, 0).activityInfo.name);
        Activity request = Robolectric.buildActivity(PermissionRequestActivity.class, tick).setup().get();
        ShadowActivity.IntentForResult system = shadowOf(request).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, system.intent.getAction());
        assertEquals("package:" + app.getPackageName(), system.intent.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(request).receiveResult(system.intent, Activity.RESULT_CANCELED, null);
        assertTrue(request.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
    }

    @Test
    public void theSystemSettingsStepOpensTheSystemPageAndTheGrantAnswersOk() {
        Intent step = QuaveVexIntents.MODIFY_SYSTEM_SETTINGS_PERMISSION_REQUEST.getIntentObj(app);
        assertEquals(PermissionRequestActivity.class.getName(), app.getPackageManager().resolveActivity(step, 0).activityInfo.name);
        Activity request = Robolectric.buildActivity(PermissionRequestActivity.class, step).setup().get();
        ShadowActivity.IntentForResult system = shadowOf(request).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.intent.getAction());
        assertEquals("package:" + app.getPackageName(), system.intent.getDataString());

        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(request).receiveResult(system.intent, Activity.RESULT_CANCELED, null);
        assertTrue(request.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
    }
}
