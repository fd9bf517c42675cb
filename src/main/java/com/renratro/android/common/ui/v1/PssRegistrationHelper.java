package com.renratro.android.common.ui.v1;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.pss.service.PssService;

/**
 * After the support registration: starts the support service's set-up for the registered device.
 */
public class PssRegistrationHelper
{
    private final Context context;

    public PssRegistrationHelper(Context context)
    {
        this.context = context;
    }

    public void start()
    {
        context.startService(new Intent(Actions.ANDROID_SERVICE_INIT_ACTION).setClass(context, PssService.class));
    }
}
