/*
 * Checks with Robolectric how the permission guide activity handles its "permissions" string-array
 * extra. With the overlay extra set, it shows one row per still-missing permission group plus an
 * overlay row. Its centre button, or an empty list, finishes it with RESULT_OK. The @Before marks
 * onboarding as shown and complete in the shared SettingsStore, and guide builds the launch intent
 * that both tests extend.
 */
package com.zenrivio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.framework.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionGuideActivityTest {

    /**
     * Sets both onboarding flags before each test, so every test starts from a fully onboarded
     * app.
     */
    @Before
    public void onboarded() {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
    }

    /**
     * Builds an explicit intent to the guide that carries the varargs as a String[] extra named
     * "permissions"; callers chain further extras onto the returned intent.
     */
    private Intent guide(String... permissions) {
        return new Intent(RuntimeEnvironment.getApplication(), PermissionGuideActivity.class)
                .putExtra("permissions", permissions);
    }

    @Test
    public void guideListsTheMissingPermissionGroupsAndAllowAnswersOk() {
        // Only READ_CONTACTS is granted, so CAMERA and WRITE_CONTACTS stay missing; the asserts
        // below expect the whole contacts group to be skipped because one of its members is
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Intent intent = guide(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS)
                .putExtra("title", "Scan your photos")
                .putExtra("draw_over_other_apps", true);
        // setup() runs create, start and resume, so the list is filled before it is read.
        PermissionGuideActivity activity = Robolectric.buildActivity(PermissionGuideActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());

        ViewGroup list = (ViewGroup) activity.findViewById(R.id.permissions);
        List<String> labels = new ArrayList<String>();
        // Reads each row's label in the order the activity added the rows; the asserts depend on
        // that order, with index 0 and index 1 checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.lable)).getText().toString());
        }
        // The contacts group is partly granted already, so only the camera and the overlay remain.
        assertEquals(2, labels.size());
        assertEquals(activity.getString(R.string.permission_camera), labels.get(0));
        // The overlay row comes from the draw_over_other_apps extra and is expected after the
        // runtime permission rows.
        assertEquals(activity.getString(R.string.ws_lock_permit_draw_over), labels.get(1));
        assertEquals("Scan your photos", ((TextView) activity.findViewById(R.id.permission_title)).getText().toString());

        // The centre button is the "allow" action; pressing it must finish the guide and report
        // RESULT_OK.
        activity.findViewById(R.id.permission_centerBtn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void guideWithNothingMissingClosesAtOnceWithOk() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Only create() runs: CAMERA is already granted and nothing is missing, so the activity
        // must finish during onCreate with RESULT_OK.
        PermissionGuideActivity activity = Robolectric.buildActivity(PermissionGuideActivity.class,
                guide(Manifest.permission.CAMERA)).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
