package com.renratro.android.verizon.vmsp.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.common.receiver.BaseIdleModeDozeReceiver;
import com.renratro.android.common.service.beans.DozeServiceBean;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * Follows the device's idle (doze) mode; when the device leaves it, starts the service registered
 * as DozeServiceBean to send what waited.
 */
public class IdleModeDozeReceiver extends BaseIdleModeDozeReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean wasDozing = isDozing;
        isDozing = pm.isDeviceIdleMode();
        log.debug("Doze mode: " + isDozing);
        Class<?> service = ServiceLocator.getInstance().getImplClass(DozeServiceBean.class);
        if (wasDozing && !isDozing && service != null)
        {
            context.startService(new Intent(context, service));
        }
    }
}
