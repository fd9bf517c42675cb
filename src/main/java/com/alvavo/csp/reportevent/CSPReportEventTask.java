package com.alvavo.csp.reportevent;

import android.content.Context;
import android.util.Log;

import com.alvavo.csp.CSPTask;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.core.CspCore;
import com.zenrivio.csp.common.result.CspResult;

public class CSPReportEventTask extends CSPTask<CspResult> {
    private static final String TAG = "CSPReportEventTask";
    String mParams;

    public CSPReportEventTask(Context context, String params) {
        super(context);
        mParams = params;
    }

    @Override
    protected CspResult doAction(CSPConnection client) {
        // The result from CspCore.service.reportEvent is cast to CspResult.
        return (CspResult) CspCore.CLIENT_API.reportEvent(client, mParams);
    }

    @Override protected void onTaskFinished(CspResult retVal) {
        // The check avoids building the message when debug logging is off. A null result is
        // logged as false.
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onTaskFinished() = "
                    + (retVal == null ? false : retVal.getStatus().isSuccess()));
        }
    }

    /**
     * toString() returns the wire name, which can differ from name(). instrumentation.name() is
     * "instrumentation", but toString() is "instru".
     */
    public enum EventType {
        log("log"),
        warning("warning"),
        exception("exception"),
        instrumentation("instru"),
        genappevent("genappevent");

        private final String name;

        EventType(String s) {
            this.name = s;
        }

        /**
         * Compares the given name with this event type's name.
         *
         * @param otherName the name to compare
         * @return true if equal
         */
        public boolean equalsName(String otherName) {
            // The match is exact and case-sensitive; null never matches.
            return (otherName == null) ? false : this.name.equals(otherName);
        }

        /**
         * @return Event Type Name
         */
        @Override public String toString() {
            return this.name;
        }
    }
}
