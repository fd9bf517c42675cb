/*
 * Takes a second CPU snapshot of the running app processes at the moment it runs. It pairs that
 * with the first CPU snapshot and the memory snapshot given at construction, builds a
 * RunningProcessesReport, and passes it to the service's sendReport. The two CPU snapshots thus
 * span the time between the first snapshot and this run. Any failure, in snapshotting or sending,
 * is logged through the service's logger and dropped, so that run sends nothing.
 */
package com.renratro.android.pss.service;

import android.app.ActivityManager;

import com.renratro.android.pss.sharedentities.runningprocesses.CpuSnapshot;
import com.renratro.android.pss.sharedentities.runningprocesses.MemorySnapshot;
import com.renratro.android.pss.sharedentities.runningprocesses.RunningProcessesReport;

/**
 * Takes the second CPU snapshot of the running processes and has the service send the report of
 * both CPU snapshots and the memory snapshot.
 */
class SnapshotRunnable implements Runnable
{
    private final RunningProcessesSnapshotService service;
    private final ActivityManager activityManager;
    private final CpuSnapshot firstCpuSnapshot;
    private final MemorySnapshot memorySnapshot;

    SnapshotRunnable(RunningProcessesSnapshotService service, ActivityManager activityManager,
            CpuSnapshot firstCpuSnapshot, MemorySnapshot memorySnapshot)
    {
        this.service = service;
        this.activityManager = activityManager;
        this.firstCpuSnapshot = firstCpuSnapshot;
        this.memorySnapshot = memorySnapshot;
    }

    @Override
    public void run()
    {
        try
        {
            // Uses the process list current at run time, not the one the first snapshot was taken
            // from.
            CpuSnapshot secondCpuSnapshot = CpuSnapshot.Generate(activityManager.getRunningAppProcesses());
            service.sendReport(new RunningProcessesReport(firstCpuSnapshot, secondCpuSnapshot, memorySnapshot));
        }
        catch (Exception e)
        {
            // Caught here so no exception escapes into whatever thread executes this runnable.
            RunningProcessesSnapshotService.logger.error("Error creating running processes report", e);
        }
    }
}
