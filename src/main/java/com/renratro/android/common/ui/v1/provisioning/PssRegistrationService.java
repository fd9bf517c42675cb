/*
 * Registers the device in the background from account details carried in the intent's extras. Only
 * the pssRegister action is handled. On a successful response the registration is saved, the
 * registration status is set and a helper is started. A null or unsuccessful response instead
 * schedules an alarm that delivers a fallback intent after a timeout. Being an IntentService, it
 * handles intents one at a time off the main thread, and any exception is logged without
 * scheduling a retry.
 */
package com.renratro.android.common.ui.v1.provisioning;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.common.activity.beans.PssRegistrationBean;
import com.renratro.android.common.registration.RegistrationClient;
import com.renratro.android.common.ui.v1.PssRegistrationHelper;
import com.renratro.android.servicecommon.ama.service.models.RegisterResponseModel;
import com.renratro.android.pss.registration.PssRegistrationStatus;
import com.renratro.android.util.alarm.AlarmScheduler;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.locator.ServiceLocator;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class PssRegistrationService extends IntentService
{
    private static final Logger logger = LoggerFactory.getLogger(PssRegistrationService.class);

    public PssRegistrationService()
    {
        super(PssRegistrationService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents with any other action are ignored.
        if ("com.renratro.android.common.ui.v1.application.pssRegister".equals(intent.getAction()))
        {
            AppSettings appSettings = AppSettings.getInstance(PssRegistrationService.this);
            RegistrationClient registrationClient = (RegistrationClient) ServiceLocator.getInstance().get(RegistrationClient.class);
            String accountId = intent.getStringExtra("accountId");
            String email = intent.getStringExtra("email");
            String password = intent.getStringExtra("password");
            String hardwareId = intent.getStringExtra("hardwareId");
            // The value of the securitySessionId extra is passed as the token argument of
            // register.
            String c2dmToken = intent.getStringExtra("securitySessionId");

            try
            {
                RegisterResponseModel response = registrationClient.register(null, PssRegistrationService.this, accountId, email, password, hardwareId, c2dmToken, appSettings.getAppId(), appSettings.getPssToken(), AppUpdateChecker.getDeviceToken(PssRegistrationService.this));
                // A null response and an unsuccessful one both take the retry branch.
                if (response != null && response.IsSuccess)
                {
                    // The registration is saved before the status is set and before the helper
                    // starts.
                    registrationClient.saveRegistration(PssRegistrationService.this, response, appSettings.getPssSessionId());
                    ServiceFactory.getInstance().get(PssRegistrationStatus.class).setRegistered(true);

                    PssRegistrationHelper helper = createHelper();
                    helper.start();
                }
                else
                {
                    // Retry later with an alarm; timeout is in seconds
                    long timeout = intent.getLongExtra("TimeoutExtra", 28800L);

                    // The fallback intent targets the class that ServiceLocator maps to
                    // PssRegistrationBean.
                    Intent fallbackIntent = registrationClient.createFallbackIntent(PssRegistrationService.this, accountId, email, password, hardwareId, c2dmToken, ServiceLocator.getInstance().get(PssRegistrationBean.class));
                    // The timeout is copied into the fallback intent, so a later retry that also
                    // fails reuses the same delay.
                    fallbackIntent.putExtra("TimeoutExtra", timeout);
                    // Example: the default of 28800 seconds gives 28,800,000 ms, so the alarm
                    // fires about eight hours from now.
                    long scheduledTime = System.currentTimeMillis() + timeout * 1000;
                    AlarmScheduler.schedule(PssRegistrationService.this, fallbackIntent, scheduledTime);
                }
            }
            catch (Exception ex)
            {
                logger.error("Error in PSS Registration Service", ex);
            }
        }
    }

    /**
     * Subclasses can override this to supply a different helper.
     */
    protected PssRegistrationHelper createHelper()
    {
        return new PssRegistrationHelper(this);
    }
}
