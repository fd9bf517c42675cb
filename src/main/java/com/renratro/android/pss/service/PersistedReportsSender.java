/*
 * Replays the reports kept on disk under the "reports" key, the key ReportQuerier and
 * BatteryStatusRecorder persist to, through the handler registered under that same key.
 */
package com.renratro.android.pss.service;

import android.content.Context;

import com.renratro.android.psscore.persistence.DefaultDiskPersister;
import com.renratro.android.psscore.persistence.DiskPersistedTaskRunner;
import com.renratro.android.psscore.persistence.PersisterSettingsRepository;
import com.renratro.psscore.chain.ReportChain;
import com.renratro.psscore.chain.ReportRegistry;

import java.util.List;

/**
 * Runs the reports kept on disk through the "reports" handler.
 */
class PersistedReportsSender implements ReportChain<Void>
{
    private static final String KEY = "reports";
    private final Context context;

    PersistedReportsSender(Context context)
    {
        this.context = context;
    }

    /**
     * The argument is not used; the reports come from the disk store.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void handle(List<Void> ignored)
    {
        ReportChain<Object> handler = (ReportChain<Object>) ReportRegistry.getHandler(KEY);
        // With no handler registered nothing is run, and the kept reports stay on disk for a later
        // call.
        if (handler != null)
        {
            new DiskPersistedTaskRunner<Object>(context, handler, KEY,
                    new DefaultDiskPersister<Object>(context, KEY, PersisterSettingsRepository.get(KEY))).runTasks();
        }
    }
}
