/*
 * Builds an instrumentation report named inst for the reporting framework. Each getReport call
 * fills it with the app id, the SettingsStore engagement counters and the content version from
 * McsEngineUpdate.
 */
package com.quavevex.suite;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.mcs.engine.McsEngineUpdate;
import com.zenrivio.report.Report;
import com.zenrivio.report.StrictReport;
import com.zenrivio.report.cdw.ReportProvider;
import com.zenrivio.wsstorage.SettingsStore;

public class MMSInstrumentationReportProvider implements ReportProvider {

    private final Context appContext;

    public MMSInstrumentationReportProvider(Context context, AttributeSet set) {
        // Only the application context is kept; the AttributeSet is accepted but never read.
        appContext = context.getApplicationContext();
    }
    
    @Override
    public Report getReport() {
        Report report = new StrictReport("inst");
        
        report.putField("appid", "MMS"); //$NON-NLS-1$

        SettingsStore ssInst = SettingsStore.getInstance(appContext);
        long count = ssInst.getTotalEngagedCount();
        long lastDate = ssInst.getLastEngagedDate();

        report.putField("total_engaged_count", Long.toString(count)); //$NON-NLS-1$
        // A last engaged date of 0 or less is left out of the report, while the total engaged
        // count is always sent, even when it is 0.
        if( lastDate > 0L ){
            report.putField("last_engaged_date", Long.toString(lastDate)); //$NON-NLS-1$
        }
        
        // content versions
        String ver = McsEngineUpdate.getInstance().getDATVersion();
        report.putField("content_version", ver); //$NON-NLS-1$
        
        return report;
    }
}
