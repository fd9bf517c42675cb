/*
 * Static entry points that route scan requests to per-context singletons. Full scans, executors,
 * cancellation and the on-demand and scheduled listener sets go to FullScanManager keyed by scan
 * type, while real-time listeners go to BluetoothDeviceStore. Full-scan listeners get a start, one
 * reputation per scanned item with its index and the total, then a finish with a stop reason and
 * statistics. Real-time listeners get the same calls without counts or statistics. No state is
 * held here, and each call fetches the singleton from the context it is given.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;

import com.zenrivio.AppPrivacy.sdk.Constants;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;

public class PrivacyScanMgr {
    public interface PrivacyFullScanListener {
        void onStart();
        void onReputationReceived(PrivacyReputation reputation, int scannedIndex, int allCount);
        void onFinish(int stopReason, FullScanStatistics statistics);
    }

    public interface PrivacyRealtimeScanListener {
        void onStart();
        void onReputationReceived(PrivacyReputation reputation);
        void onFinish(int stopReason);
    }

    public static FullScanExecutor getFullScanExecutor(Context context, int scanType) {
        return FullScanManager.getInstance(context).createExecutor(scanType);
    }

    /**
     * Starts the scan through FullScanManager and returns the executor it hands back, which the
     * caller uses to cancel the scan or read its statistics.
     */
    public static FullScanExecutor fullScan(Context context, int scanType, PrivacyFullScanListener listener) {
        return FullScanManager.getInstance(context).startFullScan(scanType, listener);
    }

    public static boolean registerOdsListener(Context context, PrivacyFullScanListener listener) {
        return FullScanManager.getInstance(context).registerListener(Constants.PRIVACY_SCAN_TYPE_ODS, listener);
    }

    /**
     * Real-time listeners live in BluetoothDeviceStore, not FullScanManager, so they are not keyed
     * by a scan type.
     */
    public static boolean registerOasListener(Context context, PrivacyRealtimeScanListener listener) {
        return BluetoothDeviceStore.getInstance(context).registerListener(listener);
    }

    /**
     * Cancels whichever scan FullScanManager is running for this type. The boolean comes from
     * FullScanManager unchanged.
     */
    public static boolean cancelScan(Context context, int scanType) {
        return FullScanManager.getInstance(context).cancelScan(scanType);
    }

    public static boolean unregisterOdsListener(Context context, PrivacyFullScanListener listener) {
        return FullScanManager.getInstance(context).unregisterListener(Constants.PRIVACY_SCAN_TYPE_ODS, listener);
    }

    public static boolean unregisterOasListener(Context context, PrivacyRealtimeScanListener listener) {
        return BluetoothDeviceStore.getInstance(context).unregisterListener(listener);
    }

    public static boolean registerOssListener(Context context, PrivacyFullScanListener listener) {
        return FullScanManager.getInstance(context).registerListener(Constants.PRIVACY_SCAN_TYPE_OSS, listener);
    }

    public static boolean unregisterOssListener(Context context, PrivacyFullScanListener listener) {
        return FullScanManager.getInstance(context).unregisterListener(Constants.PRIVACY_SCAN_TYPE_OSS, listener);
    }

}
