/*
 * Robolectric tests of the tech coach screen for a free plan and a premium plan. A helper stores
 * the feature code, the enrollment status and, optionally, a price before building the screen. On
 * the free plan, the test checks that the upgrade text shows the price, clicks upgrade and feeds
 * back a finish result from the upgrade screen. It then expects the coach to finish with that
 * result. On premium, it expects the upgrade button to be gone.
 */
package com.renratro.android.verizon.vmsp.activity.optimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.activity.UpgradeTMPActivity;
import com.renratro.android.verizon.vmsp.task.TaskResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TechCoachActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Settings are committed before the screen is built, so the screen reads them when it is
     * created. A null price writes no price at all.
     */
    private TechCoachActivity screen(String status, String price)
    {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("feature_code", "tmp")
                .putString("enrollment_status", status).commit();
        if (price != null)
        {
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("premium_price", price).commit();
        }
        return Robolectric.buildActivity(TechCoachActivity.class).setup().get();
    }

    /**
     * On a free plan the tech coach offers the upgrade at the server's price; the upgrade opens the
     * premium upgrade, and its end closes the tech coach too.
     */
    @Test
    public void freePlanOffersTheUpgradeAtItsPrice()
    {
        TechCoachActivity coach = screen("free", "$3.99");
        // The expected text is built from the same string resource formatted with the price, so
        // only the price and resource choice are tested, not the wording.
        assertEquals(app.getString(R.string.upgrade_now_text, "$3.99"),
                ((TextView) coach.findViewById(R.id.techcoach_basic_upgrade_textview)).getText().toString());
        coach.findViewById(R.id.techcoach_basic_upgrade_button).performClick();
        Intent upgrade = shadowOf(coach).getNextStartedActivity();
        assertEquals(UpgradeTMPActivity.class.getName(), upgrade.getComponent().getClassName());
        // Simulates the upgrade screen returning RESULT_FINISH; the coach must pass that code on
        // and close.
        shadowOf(coach).receiveResult(upgrade, TaskResult.RESULT_FINISH, null);
        assertTrue(coach.isFinishing());
        assertEquals(TaskResult.RESULT_FINISH, shadowOf(coach).getResultCode());
    }

    /** A premium plan gets no upgrade offer. */
    @Test
    public void premiumPlanHasNoUpgrade()
    {
        TechCoachActivity coach = screen("premium", null);
        // GONE, not merely invisible, so the button takes no layout space.
        assertEquals(View.GONE, coach.findViewById(R.id.techcoach_basic_upgrade_button).getVisibility());
    }
}
