package com.ixsarix.utils;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;

/**
 * Phone auto lock: whether the device and the configuration offer it, and whether its opt-in guide
 * is still to be shown.
 */
public final class AutoLockUtils {

    private AutoLockUtils() {
    }

    /** Auto lock needs telephony, and the configuration flag or Lollipop. */
    public static boolean isDeviceSupported(Context context) {
        return CommonPhoneUtils.hasTelephonyHardware(context)
                && (ConfigManager.getInstance(context).getBoolConfig(ConfigManager.Configuration.ENABLE_AUTO_LOCK_PREFERENCE)
                || CommonPhoneUtils.isLollipop());
    }

    /** Auto lock is part of the lock feature. */
    public static boolean isFeatureEnabled(Context context) {
        return WSFeatureConfig.ELock_Device.isEnabled(context);
    }

    /** The guide is shown while auto lock is offered and not yet turned on. */
    public static boolean isGuideRequired(Context context) {
        return isDeviceSupported(context) && isFeatureEnabled(context)
                && !DataStorage.getInstance(context).isAutoLockEnabled();
    }
}
