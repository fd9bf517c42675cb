/*
 * Checks the options menu of an action-bar screen, using the permission-request screen as the
 * host. Whether the support-call item is visible depends on the stored enrollment status. Help,
 * about and call each start their own intent. screen() writes the plan settings before building
 * the screen, so the menu reflects them from creation.
 */
package com.renratro.android.verizon.vmsp.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.activity.AboutActivity;
import com.renratro.android.verizon.vmsp.activity.HelpActivity;
import com.renratro.android.verizon.vmsp.activity.RequestPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AbstractActionBarActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores the feature code, the given status and a support number with commit(). It then builds
     * the screen through setup(), which takes it through resume, and returns its shadow so the
     * options menu can be read and clicked.
     */
    private ShadowActivity screen(String status)
    {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("feature_code", "tmp")
                .putString("enrollment_status", status).putString("support_number", "8005550100").commit();
        return shadowOf(Robolectric.buildActivity(RequestPermissionActivity.class).setup().get());
    }

    /** A free plan has no support call in the menu; help and about open their screens. */
    @Test
    public void freePlanMenu()
    {
        ShadowActivity screen = screen("free");
        Menu menu = screen.getOptionsMenu();
        // On the free plan the item is present but hidden. If it were missing, findItem would give
        // null and this line would throw instead.
        assertFalse(menu.findItem(R.id.action_call).isVisible());
        screen.clickMenuItem(R.id.action_help);
        // Each click starts one activity, so the next started intent belongs to the item just
        // clicked.
        assertEquals(HelpActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }

    /** With the premium (handset protection) plan the call item calls the stored support number. */
    @Test
    public void premiumPlanCallsSupport()
    {
        ShadowActivity screen = screen("premium");
        assertTrue(screen.getOptionsMenu().findItem(R.id.action_call).isVisible());
        // The call item starts a direct ACTION_CALL with the stored number as a tel: URI.
        screen.clickMenuItem(R.id.action_call);
        Intent call = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:8005550100", call.getDataString());
    }
}
