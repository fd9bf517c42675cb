/*
 * Turns a broadcast intent into a CSP event: the intent action chooses an EventType, and
 * EventProcessor handles that type against the CSPConnection passed to doAction.
 */
package com.alvavo.csp.services;

import android.content.Context;
import android.content.Intent;

import com.alvavo.csp.CSPTask;
import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.core.EventType;
import com.zenrivio.csp.core.EventProcessor;
import com.zenrivio.csp.core.event.EventResult;

public class CSPSystemEventTask extends CSPTask<EventResult> {

    /**
     * Read only in doAction; the receiver that builds this task drops null intents first.
     */
    private final Intent mIntent;

    public CSPSystemEventTask(Context context, Intent intent) {
        super(context);
        mIntent = intent;
    }


    @Override
    protected EventResult doAction(CSPConnection core) throws Exception {
        final String action = mIntent.getAction();
        // This is the default for any action not listed below, so an unrecognised action string is
        // processed as INITIALIZE.
        EventType eventType = EventType.INITIALIZE;
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            eventType = EventType.NETWORK_AVAILABLE;
        } else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            eventType = EventType.DEVICE_REBOOT;
        } else if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
            eventType = EventType.LOCALE_CHANGE;
        }
        EventResult result = (EventResult) EventProcessor.INSTANCE.processEvent(core, eventType, mIntent, null);
        return result;
    }
}
