/*
 * Receiver for a notification-cleared broadcast that only writes a debug log line; it changes no
 * state and ignores the intent's contents.
 */
package com.renratro.android.verizon.vmsp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class OnNotificationClearReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory
            .getLogger(OnNotificationClearReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("============== Notification cleared ============");

    }

}
