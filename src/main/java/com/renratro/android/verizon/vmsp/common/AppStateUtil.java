package com.renratro.android.verizon.vmsp.common;

import android.content.Context;

import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.verizon.vms.R;

/**
 * The program's state as its screens show it: link colour, support links.
 */
public final class AppStateUtil
{
    private AppStateUtil()
    {
    }

    public static int getLinkColor(Context context)
    {
        return context.getResources().getColor(R.color.COLOR_LINK);
    }

    /** The support page for a device whose setup failed (configuration "setup_error_url"). */
    public static String getSetupErrorUrl(Context context)
    {
        return ServiceFactory.getInstance().get(AppConfiguration.class).getProperty("setup_error_url");
    }
}
