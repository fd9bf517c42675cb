package com.alvavo.cdc;

import android.content.Context;

import com.alvavo.csp.CSPUtility;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.csp.reportevent.GenAppEvent;
import com.alvavo.csp.reportevent.LoggingEvent;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * Reports the console's events to CSP: app events (such as the drawer shown) by name, log and
 * exception events with their method, component, message, error id and stack trace.
 */
public final class CdcEventSender {

    private CdcEventSender() {
    }

    /** An event the console page reports: its parameters are the message. */
    public static void sendEvent(Context context, CSPReportEventTask.EventType type, String params) {
        sendEvent(context, type, "reportevent", "", params, "", "");
    }

    public static void sendEvent(Context context, CSPReportEventTask.EventType type, String methodName,
                                 String component, String message, String errorId, String stackTrace) {
        String appId = ConfigManager.getInstance(context).getCspApplicationId();
        String event;
        if (type == CSPReportEventTask.EventType.genappevent) {
            event = new GenAppEvent().toJSONString(context, appId, methodName);
        } else {
            event = new LoggingEvent().toJSONString(context, appId, methodName, component, message, type.name(),
                    type == CSPReportEventTask.EventType.exception ? LoggingEvent.CSP_EXCEPTION_EVENT
                            : LoggingEvent.CSP_LOG_EVENT, errorId, stackTrace);
        }
        CSPUtility.invokeReportEvent(context, event);
    }
}
