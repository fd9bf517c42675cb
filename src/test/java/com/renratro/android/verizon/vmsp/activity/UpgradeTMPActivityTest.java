package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.stub.AccountServer;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.dialog.UpgradeFailureDialog;
import com.renratro.android.verizon.vmsp.dialog.UpgradeSuccessfulDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTMPActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plan chart, price approval, upgrade: the account server's answer decides the screen that follows. */
    private Intent upgrade(AccountServer server) throws InterruptedException
    {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("persistent_server_url", server.getUrl()).putString("premium_price", "$3.99").commit();
        UpgradeTMPActivity chart = Robolectric.buildActivity(UpgradeTMPActivity.class).setup().get();
        chart.findViewById(R.id.upgrade_button).performClick();
        HandsetProtectionAcceptanceActivity approval = Robolectric.buildActivity(HandsetProtectionAcceptanceActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertFalse(approval.findViewById(R.id.handset_protection_acceptance_upgrade_button).isEnabled());
        approval.findViewById(R.id.pgrade_price_approval_checkbox).performClick();
        approval.findViewById(R.id.handset_protection_acceptance_upgrade_button).performClick();
        Intent next = null;
        for (int i = 0; i < 1200 && next == null; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("/core/api/v1/account/upgrade", server.getRequests().get(0).path);
        return next;
    }

    /** The stand-in answers unpaid: the upgrade fails and the plan stays as it was. */
    @Test
    public void unpaidUpgradeFails() throws Exception
    {
        try (AccountServer server = AccountServer.start())
        {
            assertEquals(UpgradeFailureDialog.class.getName(), upgrade(server).getComponent().getClassName());
            assertFalse(SubscriptionUtil.isPremium(app));
        }
    }

    /** An upgrade the server confirms makes the plan premium and shows the success dialog. */
    @Test
    public void confirmedUpgradeMakesThePlanPremium() throws Exception
    {
        try (AccountServer server = AccountServer.start())
        {
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("feature_code", "tmp").commit();
            server.answer("/core/api/v1/account/upgrade", "{\"upgraded\":true}");
            assertEquals(UpgradeSuccessfulDialog.class.getName(), upgrade(server).getComponent().getClassName());
            assertTrue(SubscriptionUtil.isPremium(app));
        }
    }
}
