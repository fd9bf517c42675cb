package com.zenrivio.asf.devicecontrol;

import android.content.Context;

import com.zenrivio.appops.devicecontrol.AppOpsDeviceAccessDB;

/**
 * The ASF provider's stored denials: the AppOps provider's access database, in a file of its own.
 */
public class ASFDeviceAccessDB extends AppOpsDeviceAccessDB {
    public ASFDeviceAccessDB(Context context) {
        super(context, "asf_device_access.db");
    }
}
