/*
 * Started service that runs the CSP get-app-info call with the application context on each
 * request.
 */
package com.alvavo.csp.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alvavo.csp.CSPUtility;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.BaseWSService;

public class CSPSchedulerService extends BaseWSService {
    private static final String TAG = "SchedulerService";

    @Override
    protected void handleRequest(Intent intent) {
        Context context = getApplicationContext();

        // Without an application context nothing is invoked and the request is dropped.
        if (context == null) {
            return;
        }

        initiateGetAppInfoTask(context);
    }

    private static void initiateGetAppInfoTask(Context context) {
        Logger.info(TAG, "Starting getAppInfo");
        CSPUtility.invokeGetAppInfo(context);
    }

    /**
     * Returning null means clients cannot bind; the service is used only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
