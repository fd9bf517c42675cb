/*
 * Answers TelephonyCapability and the per-slot telephony queries from the default
 * TelephonyManager, which tm() fetches anew on each call. Every slotId argument is ignored, so all
 * slots report the same values. The reads that catch SecurityException return null, or
 * NETWORK_TYPE_UNKNOWN for the network type.
 */
package com.zenrivio.capability.telephony.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;

import com.zenrivio.capability.telephony.TelephonyCapability;

/**
 * The telephony capability of a single-SIM device: every slot is the default one. Values that
 * the app may not read come back empty.
 */
@SuppressLint("MissingPermission")
public class LegacyTelephonyCapabilityProvider implements TelephonyCapability {
    /**
     * Holds the application context, so the provider keeps no activity alive.
     */
    protected final Context mContext;

    public LegacyTelephonyCapabilityProvider(Context context, AttributeSet attrs) {
        mContext = context.getApplicationContext();
    }

    protected TelephonyManager tm() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public String getCapabilityName() {
        return "mfe:TelephonyCapability";
    }

    @Override
    public boolean isSupported() {
        // Supported whenever the system provides a telephony service, whether or not a SIM is
        // present or permissions are granted.
        return null != tm();
    }

    public int getCallState(int slotId) {
        return tm().getCallState();
    }

    public String getDefaultSmsSubscriberId() {
        return getSubscriberId(0);
    }

    public String getDeviceId(int slotId) {
        // Always null: this provider never reads the device id.
        return null;
    }

    public String getLine1Number(int slotId) {
        try {
            return tm().getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getNetworkCountryIso(int slotId) {
        return tm().getNetworkCountryIso();
    }

    public String getNetworkOperator(int slotId) {
        return tm().getNetworkOperator();
    }

    public String getNetworkOperatorName(int slotId) {
        return tm().getNetworkOperatorName();
    }

    public int getNetworkType(int slotId) {
        try {
            // The type comes from the data network; without the permission it reads as unknown.
            return tm().getDataNetworkType();
        } catch (SecurityException e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    public int getPhoneType(int slotId) {
        return getPhoneType();
    }

    /**
     * The device's phone type.
     */
    public int getPhoneType() {
        return tm().getPhoneType();
    }

    @Override
    public int getSimCount() {
        // The count comes from the telephony manager and can exceed 1, even though every slot
        // query reads the default one.
        return tm().getPhoneCount();
    }

    public String getSimCountryIso(int slotId) {
        return tm().getSimCountryIso();
    }

    public String getSimOperator(int slotId) {
        return tm().getSimOperator();
    }

    public String getSimOperatorName(int slotId) {
        return tm().getSimOperatorName();
    }

    public String getSimSerialNumber(int slotId) {
        try {
            return tm().getSimSerialNumber();
        } catch (SecurityException e) {
            return null;
        }
    }

    public int getSimState(int slotId) {
        return tm().getSimState();
    }

    /**
     * The subscriber id of the default subscription.
     */
    public String getSubscriberId() {
        // The same as slot 0, which here means the default subscription.
        return getSubscriberId(0);
    }

    @Override
    public String getSubscriberId(int slotId) {
        try {
            return tm().getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public boolean isNetworkRoaming(int slotId) {
        return tm().isNetworkRoaming();
    }

    @Override
    public String getSimId() {
        // Both SIM accessors read the SIM serial number, so getSimId and getSimSerial return the
        // same value, or null without the permission.
        return getSimSerialNumber(0);
    }

    @Override
    public String getSimSerial() {
        return getSimSerialNumber(0);
    }
}
