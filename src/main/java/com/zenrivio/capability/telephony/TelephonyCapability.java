package com.zenrivio.capability.telephony;

import com.zenrivio.capability.Capability;

/**
 * The SIM and subscriber data of a device's telephony ("mfe:TelephonyCapability").
 */
public interface TelephonyCapability extends Capability {
    String getSimId();

    String getSimSerial();

    int getSimCount();

    String getSubscriberId(int slot);
}
