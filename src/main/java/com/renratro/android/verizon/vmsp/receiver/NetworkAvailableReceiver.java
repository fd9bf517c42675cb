/*
 * When the base receiver reports a connection through onConnected, the event queue for this
 * context is asked to send its cached security events.
 */
package com.renratro.android.verizon.vmsp.receiver;

import android.content.Context;

import com.renratro.android.security.event.EventQueue;

import java.io.IOException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Sends the cached security events after network is connected
 * 
 * 
 */

public class NetworkAvailableReceiver extends
        com.renratro.android.common.receiver.NetworkAvailableReceiver {

    private static final Logger logger = LoggerFactory.getLogger(NetworkAvailableReceiver.class);

    @Override
    protected void onConnected(Context context) {

        try {

            EventQueue.getInstance(context).sendCachedEvents(context);
        } catch (IOException e) {
            // The IOException is logged and not rethrown, so the receiver returns normally and
            // makes no retry here.
            logger.error(
                    "Failed to send cached events due to unexpected IOException when acquiring XML Event Queue.",
                    e);
        }
    }
}
