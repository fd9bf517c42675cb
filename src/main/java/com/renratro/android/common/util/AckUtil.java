package com.renratro.android.common.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.service.beans.LocateResultBean;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * The property exchange's follow-ups: the actions left pending by an exchange, and its retry.
 */
public final class AckUtil
{
    private AckUtil()
    {
    }

    /**
     * Runs the actions marked pending (1: fetch and acknowledge the server's actions, 16: the
     * program's property service); each runs once.
     */
    public static void processPendingActions(Context context)
    {
        int pending = AppSettings.getInstance(context).takePendingActions();
        if ((pending & 1) != 0)
        {
            ActionCounter.pollActionQueue(context);
        }
        if ((pending & 16) != 0)
        {
            Class<?> service = ServiceLocator.getInstance().resolveClass(LocateResultBean.class);
            if (service != null)
            {
                context.startService(new Intent(context, service));
            }
        }
    }

    /** Plans the property exchange again in that many seconds. */
    public static void scheduleRetry(Context context, int seconds, boolean propertyExchangeOnly)
    {
        Intent intent = new Intent(Actions.ACTION_PROPERTY_EXCHANGE).setPackage(context.getPackageName())
                .putExtra("com.renratro.android.extra.property.exchange.only", propertyExchangeOnly);
        PendingIntent pending = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, pending);
    }

    /** The acknowledgements left pending (1: server actions, 16: the locate result) are dropped. */
    public static void clearPendingAcks(Context context)
    {
        AppSettings.getInstance(context).removePendingAction(1 | 16);
    }
}
