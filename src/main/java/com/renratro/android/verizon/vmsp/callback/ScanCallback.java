package com.renratro.android.verizon.vmsp.callback;

/**
 * Told when the device scan of ScanService stops.
 */
public interface ScanCallback
{
    void onScanStopped();
}
