package com.zenrivio.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.plugin.PluginActivity;
import com.zenrivio.verizon.permissions.activities.ConsolidatedPermissionsGuideActivity;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone permission step (VZWPermissionFragment) as a task step in its host. */
@RunWith(RobolectricTestRunner.class)
public class PhonePermissionStepTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private com.zenrivio.fragment.toolkit.TaskObservable.Listener listener;

    private FragmentActivity runStep(VZWPermissionFragment step) {
        FragmentActivity host = Robolectric.buildActivity(PluginActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(step, "permission").commitNow();
        step.execute();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return host;
    }

    @Test
    public void withThePhonePermissionTheStepRecordsTheCheckAndFinishes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final boolean[] finished = {false};
        VZWPermissionFragment step = new VZWPermissionFragment();
        // The step holds its listeners weakly: the test keeps this one, as a host keeps itself.
        listener = new com.zenrivio.fragment.toolkit.TaskObservable.Listener() {
            @Override
            public void onTaskFinished(com.zenrivio.fragment.FragmentRef fragment) {
                finished[0] = true;
            }
        };
        step.addListener(listener);
        runStep(step);
        assertTrue(finished[0]);
        assertTrue(SettingsStore.getInstance(app).getBoolean("phone_permission_checked", false));
    }

    @Test
    public void withoutItTheGuideOpensAndARefusalPostsTheReminderAndOpensTheDashboard() {
        VZWPermissionFragment step = new VZWPermissionFragment();
        FragmentActivity host = runStep(step);
        ShadowActivity.IntentForResult guide = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(guide);
        shadowOf(host).getNextStartedActivity();
        assertEquals(ConsolidatedPermissionsGuideActivity.class.getName(), guide.intent.getComponent().getClassName());

        // The guide comes back and the permission is still missing.
        shadowOf(host).receiveResult(guide.intent, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(DashboardActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.isFinishing());
        assertTrue(SettingsStore.getInstance(app).getBoolean("phone_permission_checked", false));
    }

    @Test
    public void anAbortFromTheGuideClosesTheHostWithoutTheDashboard() {
        FragmentActivity host = runStep(new VZWPermissionFragment());
        ShadowActivity.IntentForResult guide = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).getNextStartedActivity();
        shadowOf(host).receiveResult(guide.intent, Activity.RESULT_CANCELED, new Intent().putExtra("permission_abort", true));
        assertTrue(host.isFinishing());
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        assertFalse(SettingsStore.getInstance(app).getBoolean("phone_permission_checked", false));
    }
}
