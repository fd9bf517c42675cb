package com.zenrivio.verizon.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.quavevex.suite.R;
import com.zenrivio.fragments.VZWAccessibilityGuideDialog;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.verizon.permissions.activities.VerizonAccessibilityGuideActivity;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The accessibility guide that the feature screens open: OK opens the system accessibility settings; once the
 * app's service is on, it goes back to the screen that asked, with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityGuideTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void okOpensTheSettingsAndTheGuideReturnsToItsScreenOnceTheServiceIsOn() {
        SettingsStore.getInstance(context).setOnboardingShown(true);
        SettingsStore.getInstance(context).setOnboardingComplete(true);
        Intent back = new Intent("back.to.the.screen");
        Intent intent = new Intent(context, VerizonAccessibilityGuideActivity.class);
        intent.putExtra("base-activity", back);
        ActivityController<VerizonAccessibilityGuideActivity> controller =
                Robolectric.buildActivity(VerizonAccessibilityGuideActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // A turn of the screen keeps one guide.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int guides = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            guides += fragment instanceof VZWAccessibilityGuideDialog ? 1 : 0;
        }
        assertEquals(1, guides);

        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());

        // Back from the settings with the service still off: the guide stays.
        controller.pause().resume();
        assertFalse(controller.get().isFinishing());

        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                context.getPackageName() + "/" + MMSAccessibilityService.class.getName());
        controller.pause().resume();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("back.to.the.screen", next.getAction());
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }
}
