package com.renratro.android.pss.localization;

import com.renratro.android.pss.report.ReportHelper;
import com.renratro.android.pss.reporting.ReportNames;

import java.util.ArrayList;

/**
 * What a locale change asks the support data service for: the overview report, which carries the
 * device's culture.
 */
final class LocaleListener implements ReportHelper.ReportRequest
{
    LocaleListener(LocaleChangeReceiver receiver)
    {
    }

    @Override
    public ArrayList<String> getReportNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        names.add(ReportNames.OVERVIEW);
        return names;
    }
}
