package com.renratro.android.verizon.vmsp.receiver;

import android.content.Context;

import com.renratro.android.verizon.vmsp.common.NotificationUtil;

/**
 * Handle appropriate actions on device admin enabled or disabled
 * 
 * 
 */
public class DeviceManagerSettingsReceiver extends
        com.renratro.android.common.receiver.DeviceManagerSettingsReceiver {

    /**
     * Cancel the device admin notification when admin manager is enabled
     */
    @Override
    protected void onAdminEnabled(Context context) {
        NotificationUtil.cancelNotification(context, -269488145);
    }

    /**
     * Clear all application state if admin manager is disabled
     */
    @Override
    protected void clearDeviceState(Context context) {
    }

}
