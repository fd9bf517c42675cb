package com.renratro.android.sync.service;

import android.os.Bundle;

import com.renratro.android.util.enums.SyncStatus;

/**
 * What a sync task tells the service: its progress refresh, its end or its cancel.
 */
public interface BluetoothDeviceStore
{
    SyncManagerBinder getSyncBinder();

    Bundle getSyncBundle();

    void setRefreshInterval(int interval);

    void onSyncComplete(SyncStatus result);

    void onSyncCancelled();
}
