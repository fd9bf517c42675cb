/*
 * Runs post-update work when started with the upgrade action. It refreshes the app's registration
 * by one of two paths, depending on whether a GCM token is stored. If the upgrade client allows it
 * and the stored status is not finished, it marks the upgrade in progress and runs it. It then
 * marks it finished and reports the outcome through analytics scoped to the client's session. A
 * final REST request is sent at the end, except when the upgrade had already finished.
 */
package com.renratro.android.common.ui.v1.upgrade;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.prefs.AnalyticsTracker;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.servicecommon.ama.service.models.UpgradeParameters;
import com.renratro.android.servicecommon.ama.service.models.UpgradeResult;
import com.renratro.android.servicecommon.ama.service.upgrade.UpgradeClient;
import com.renratro.android.servicecommon.ama.service.upgrade.UpgradeServiceClient;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.android.util.rest.RestClient;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class UpgradeService extends IntentService
{
    private static final AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("Upgrade");

    private static Logger logger = LoggerFactory.getLogger(UpgradeService.class);

    public UpgradeService()
    {
        super(UpgradeService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();
        AppSettings appSettings = AppSettings.getInstance(UpgradeService.this);
        // Read before any upgrade step runs, and later passed on as VersionBeforeUpgrade.
        String versionBeforeUpgrade = AnalyticsTracker.getInstance(this).getVersion();

        if ("com.renratro.android.common.ui.v1.application.upgrade".equals(intent.getAction()))
        {
            AnalyticsTracker.getInstance(context).setDispatchInterval(0L);
            // Without a stored GCM token the anonymous property exchange runs; with one, GCM
            // registration is repeated.
            if (appSettings.getGcmToken() == null)
            {
                logger.debug("App upgraded: perform property exchange anonymous");
                ActionCounter.performPropertyExchange(context);
            }
            else
            {
                logger.debug("App upgraded: perform gcm registration");
                AppUpdateChecker.registerGcm(context);
            }

            ServiceFactory serviceFactory = ServiceFactory.getInstance();
            UpgradeClient upgradeClient = serviceFactory.get(UpgradeServiceClient.class);
            // Returning early here also skips the REST request at the end of this method.
            if (upgradeClient.canUpgrade(UpgradeService.this))
            {
                // don't send anything if we've finished the upgrade
                if (appSettings.getUpgradeStatus().equals("status_finished"))
                    return;
                // mark that we've started the upgrade
                appSettings.setUpgradeStatus("status_in_progress");

                AnalyticsDispatcher scopedDispatcher = dispatcher.createScopedDispatcher(upgradeClient.getSessionId());
                scopedDispatcher.dispatch("Started");

                UpgradeParameters upgradeParameters = new UpgradeParameters();
                upgradeParameters.UpgradeSourceAction = intent.getAction();
                upgradeParameters.VersionBeforeUpgrade = versionBeforeUpgrade;
                // If performUpgrade throws, the status stays in progress, because the finished
                // mark below is never reached.
                UpgradeResult result = upgradeClient.performUpgrade(UpgradeService.this, upgradeParameters);

                //properly mark that we've finished the upgrade
                appSettings.setUpgradeStatus("status_finished");

                if (result.Succeeded)
                {
                    scopedDispatcher.dispatch("Succeeded");
                }
                else
                {
                    scopedDispatcher.dispatch("Failed", new AnalyticsParam("ErrorMessage", result.ErrorMessage));
                }
            }

            RestClient restClient = RestClient.getInstance(getApplicationContext());
            // Sent whether or not canUpgrade allowed the upgrade.
            restClient.sendRequest((Map) null);
        }
    }
}
