/*
 * Thin front for the framework's "mfe.schedule" service: each call looks the service up and
 * forwards the set, get or delete to it.
 */
package com.zenrivio.schedule;

import android.content.Context;

import com.zenrivio.android.framework.Framework;

/**
 * Sets, reads and cancels schedules of the framework's schedule manager.
 */
public class TaskScheduler {
    private final Context mContext;

    public TaskScheduler(Context context) {
        mContext = context.getApplicationContext();
    }

    private ScheduleManager getManager() {
        Framework framework = Framework.getInstance(mContext);
        Object manager = framework.getService("mfe.schedule");
        if (null == manager) {
            // Services are known once the framework has built its items.
            framework.ensureInitialized();
            manager = framework.getService("mfe.schedule");
        }
        // If the service is still missing after initialization, null passes the cast and the
        // forwarding call throws NullPointerException; a service of another type throws
        // ClassCastException here.
        return (ScheduleManager) manager;
    }

    public void schedule(String name, ScheduleTrigger trigger, ScheduleReminder reminder) {
        getManager().set(name, trigger, reminder);
    }

    public Schedule getSchedule(String name) {
        return getManager().get(name);
    }

    public void cancel(String name) {
        getManager().delete(name);
    }
}
