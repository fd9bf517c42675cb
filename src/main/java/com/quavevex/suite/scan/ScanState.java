package com.quavevex.suite.scan;

import android.content.Context;

import com.zenrivio.utils.ScanGlobals;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.wsstorage.SettingsStore;

/**
 * The home scanner's scan state: the scan running in the scan manager, the one the user asked for,
 * and the state changes the threat list makes (see ScanGlobals for the numbers).
 */
public final class ScanState {
    private ScanState() {
    }

    /** A device scan is running. */
    public static boolean isScanInProgress(Context context) {
        return ScanLauncher.getCurrentScan(context) != null;
    }

    /** The home scanner is showing a scan. */
    public static boolean isScanActive() {
        return ScanGlobals.scanState == 2;
    }

    /** The user started a scan that has not finished yet. */
    public static boolean isScanPending(Context context) {
        return SettingsStore.getInstance(context).isScanRunning();
    }

    /** The threats a scan found were deleted: a new scan may start. */
    public static void onThreatsDeleted(boolean deleted) {
        if (deleted) {
            ScanGlobals.lastState = 8;
        }
    }

    /** No threats are left while no scan result is shown: ready to scan. */
    public static void onThreatsCleared(boolean deleted) {
        ScanGlobals.scanState = 9;
    }

    /** A scan ended (trigger: the scan's type). */
    public static void onScanCompleted(String trigger) {
        ScanGlobals.lastState = 6;
    }
}
