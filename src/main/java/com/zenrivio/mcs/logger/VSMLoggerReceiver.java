/*
 * Turns the two debug-logging broadcast actions into VSMLogger calls: the start action begins
 * logging with the receiving context, and the stop action ends it. Any other action that maps to
 * an intent type matches no case and does nothing.
 */
package com.zenrivio.mcs.logger;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseReceiver;
import com.ixsarix.utils.QuaveVexIntents;

public class VSMLoggerReceiver extends BaseReceiver {

    private static final String logTag = VSMLoggerReceiver.class.getName();

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        switch (QuaveVexIntents.getIntent(intent.getAction())) {
            case TS_DEBUG_LOGGING_START:
                Logger.debug(logTag, "DL, start logging to Mcs");
                VSMLogger.startLogging(context);
                break;
            case TS_DEBUG_LOGGING_STOP:
                Logger.debug(logTag, "DL, logging done to Mcs");
                VSMLogger.stopLogging();
                break;
        }
    }

}
