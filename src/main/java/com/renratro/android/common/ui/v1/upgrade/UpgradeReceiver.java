/*
 * Reacts to ACTION_MY_PACKAGE_REPLACED, which Android sends to the app after it has been updated.
 * It records an analytics event with the current version and starts UpgradeService; broadcasts
 * with any other action are ignored.
 */
package com.renratro.android.common.ui.v1.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

public class UpgradeReceiver extends BroadcastReceiver
{
    private static final AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("Upgrade");

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
        {
            dispatcher.dispatch("Received", new AnalyticsParam("Version", ActionCounter.getAppVersion(context)));
            // The action string must match the one UpgradeService checks, or the service does
            // nothing.
            Intent upgradeServiceIntent = new Intent("com.renratro.android.common.ui.v1.application.upgrade", null, context, UpgradeService.class);
            context.startService(upgradeServiceIntent);
        }
    }
}
