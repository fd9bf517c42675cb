/*
 * Tests the registration permission guide, which is opened with a nested "intent" extra naming the
 * next screen. Its centre button requests permissions that include READ_PHONE_STATE, and answer
 * replies to that request through onRequestPermissionsResult, as the system dialog would. A grant
 * must start the nested intent and finish with RESULT_OK, while a denial keeps the guide open and
 * shows the retry title. The activity field is rebuilt in @Before for each test, and answer can
 * only run after that, because it reads the request that the click records.
 */
package com.zenrivio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.zenrivio.framework.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegPermissionGuideActivityTest {
    /**
     * Built and resumed by openGuide before each test; answer and both tests act on this instance.
     */
    private RegPermissionGuideActivity activity;

    @Before
    public void openGuide() {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
        // The screen the guide should open after a grant; the first test compares the started
        // activity's class name with it.
        Intent next = new Intent(RuntimeEnvironment.getApplication(), LauncherDelegateActivity.class);
        Intent intent = IntentFactory.createIntent(RuntimeEnvironment.getApplication(), RegPermissionGuideActivity.class)
                .putExtra("intent", next);
        activity = Robolectric.buildActivity(RegPermissionGuideActivity.class, intent).setup().get();
    }

    /**
     * Clicks the centre button, takes the last recorded request and answers every permission in
     * it; only READ_PHONE_STATE can be denied, and all others are granted.
     */
    private void answer(boolean grantPhone) {
        activity.findViewById(R.id.permission_centerBtn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // The request must include the phone permission, or the grant and deny paths below would
        // test nothing.
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean phone = Manifest.permission.READ_PHONE_STATE.equals(request.requestedPermissions[i]);
            results[i] = phone && !grantPhone ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            // Each granted entry is also granted on the shadow application, so later permission
            // checks by the activity agree with the result array.
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
        }
        // Uses the request's own code, so the activity can match the answer to the request it
        // made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void grantingTheRequiredPermissionGoesOnToTheScreenAsked() {
        // Before any answer, the first-attempt title is shown.
        assertEquals(activity.getString(R.string.ws_activation_permission_title),
                ((TextView) activity.findViewById(R.id.permission_title)).getText().toString());
        answer(true);
        assertEquals(LauncherDelegateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denyingTheRequiredPermissionAsksAgain() {
        answer(false);
        // After a denial the title switches to the retry text and the guide stays open for another
        // attempt.
        assertEquals(activity.getString(R.string.ws_activation_permission_retry_title),
                ((TextView) activity.findViewById(R.id.permission_title)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}
