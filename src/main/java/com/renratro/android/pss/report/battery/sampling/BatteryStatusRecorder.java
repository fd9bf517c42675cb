package com.renratro.android.pss.report.battery.sampling;

import android.content.Context;

import com.renratro.android.pss.report.battery.sampling.stats.BatteryStatusItem;
import com.renratro.android.pss.report.battery.status.BatteryStatusReport;
import com.renratro.android.psscore.persistence.DefaultDiskPersister;
import com.renratro.android.psscore.persistence.PersisterSettingsRepository;

/**
 * Keeps each battery sample as a battery status report among the reports kept on disk, which the
 * report sending scheduler sends.
 */
public class BatteryStatusRecorder
{
    private static final String REPORTS = "reports";
    private final Context context;

    public BatteryStatusRecorder(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public void record(BatteryStatusItem status)
    {
        BatteryStatusReport report = new BatteryStatusReport();
        report.BatteryStatusItems.add(status);
        new DefaultDiskPersister<Object>(context, REPORTS, PersisterSettingsRepository.get(REPORTS)).persist(report, 0);
    }
}
