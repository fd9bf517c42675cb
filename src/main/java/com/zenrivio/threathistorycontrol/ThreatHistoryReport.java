package com.zenrivio.threathistorycontrol;

import android.content.Context;

import java.util.List;

/**
 * All the functionalities related to ThreatHistoryReport can be accessed using this class
 * <p>
 * To get the instance of this use {@link #getInstance}
 * </p>
 *
 */
public class ThreatHistoryReport {
    /*Context instance*/
    private Context context = null;
    /*instance of this class*/
    private volatile static ThreatHistoryReport instance = null;
    /*Creates the instance, keeping the application context
    @param context - is required to create an instance of this class
    */
    private ThreatHistoryReport(Context context) {
        // Holds the application context, so the singleton keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked locking on the volatile field creates a single instance. The context passed
     * on later calls is ignored.
     */
    public static ThreatHistoryReport getInstance(Context context) {
        if (instance == null) {
            synchronized (ThreatHistoryReport.class) {
                if (instance == null) {
                    instance = new ThreatHistoryReport(context);
                }
            }
        }
        return instance;
    }

    /**
     * <p>
     * Getting list of threat history logs {@link ThreatHistoryLog}
     * </p>
     *
     * @return List of {@link ThreatHistoryLog}
     * @throws Exception
     */
    public List<ThreatHistoryLog> getThreatHistoryLogs() throws Exception {
        // Builds a new ThreatHistoryControl on every call, and its exceptions reach the caller.
        return new ThreatHistoryControl(context).getThreatHistoryLogs();
    }
}
