/*
 * Holds one process-wide on/off switch for detection reporting, which is read and written under
 * the instance's lock.
 */
package com.zenrivio.mcs.engine;

import android.content.Context;

/**
 * Whether the engine reports its detections to the detection server (the MC_DET_* settings).
 */
public final class InfectionReportManager {
    private static InfectionReportManager instance;
    private boolean enabled;

    private InfectionReportManager() {
    }

    /**
     * Creates the single instance on the first call. The context is not kept, and the switch
     * starts off.
     */
    public static synchronized InfectionReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new InfectionReportManager();
        }
        return instance;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }
}
