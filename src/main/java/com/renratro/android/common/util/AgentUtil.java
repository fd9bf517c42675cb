package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;

/**
 * What this device's agent may do with the server.
 */
public final class AgentUtil
{
    private AgentUtil()
    {
    }

    /** Messages to the server go only once the setup is complete or under way. */
    public static boolean canSendMessages(Context context)
    {
        AppSettings settings = AppSettings.getInstance(context);
        return settings.isSetupComplete() || settings.isSetupPending();
    }
}
