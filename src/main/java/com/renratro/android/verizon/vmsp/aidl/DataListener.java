package com.renratro.android.verizon.vmsp.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A client of the runtime service: told each status value that changes.
 */
public interface DataListener extends IInterface {
    void onDataChanged(String key, String value) throws RemoteException;

    void onThreatCount(int count) throws RemoteException;
}
