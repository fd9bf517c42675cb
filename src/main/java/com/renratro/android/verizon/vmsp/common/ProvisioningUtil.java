package com.renratro.android.verizon.vmsp.common;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * The device's provisioned state: set when setup completes, dropped when a setup is abandoned.
 */
public final class ProvisioningUtil
{
    private static final Logger logger = LoggerFactory.getLogger(ProvisioningUtil.class);

    private ProvisioningUtil()
    {
    }

    /** Setup completed: the device is provisioned and the server told by the property exchange. */
    public static void provision(Context context)
    {
        AppSettings settings = AppSettings.getInstance(context);
        settings.setString("provisioning_status", "complete");
        settings.setSetupComplete(true);
        ActionCounter.performPropertyExchange(context);
    }

    /** The app forgets its account and settings (for the given error code and reason). */
    public static void deprovision(Context context, int errorCode, int reason, String message)
    {
        logger.info("Deprovisioning, code " + errorCode + ", reason " + reason + (message == null ? "" : ": " + message));
        ActionCounter.resetApplication(context);
    }
}
