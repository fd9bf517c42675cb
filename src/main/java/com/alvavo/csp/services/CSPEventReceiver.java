/*
 * Receives system broadcasts and, once CdcInitState records the EULA as accepted, hands each
 * intent to a new CSPSystemEventTask that turns it into a CSP event; otherwise the broadcast is
 * only logged.
 */
package com.alvavo.csp.services;

import android.content.Context;
import android.content.Intent;

import com.alvavo.cdc.CdcInitState;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.framework.PostponableReceiver;

public class CSPEventReceiver extends PostponableReceiver {

    private static final String TAG = "CSPEventReceiver";

    @Override
    protected void handleBroadcast(Context context, Intent i) {

        if (i == null) {
            Logger.debug(TAG, "Intent null");
            return;
        }

        // The check runs on every broadcast, so events start being handled as soon as acceptance
        // is recorded.
        boolean isLtsEulaAccepted = CdcInitState.getInstance(context).isEulaAccepted();
        if (isLtsEulaAccepted) {
            CSPSystemEventTask task = new CSPSystemEventTask(context, i);
            task.execute();
        }
        else {
            Logger.debug(TAG, "Eula not accepted, csp service will not be started");
        }
    }

}
