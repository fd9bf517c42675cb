package com.renratro.android.verizon.vmsp.receiver;

import android.content.Context;

/**
 * Keeps the battery level of a low-battery broadcast, off the receiver's thread.
 */
class LowBatteryRunnable implements Runnable
{
    private final BatteryLevelLowReceiver receiver;
    private final Context context;

    LowBatteryRunnable(BatteryLevelLowReceiver receiver, Context context)
    {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void run()
    {
        receiver.updateBatteryLevel(context);
    }
}
