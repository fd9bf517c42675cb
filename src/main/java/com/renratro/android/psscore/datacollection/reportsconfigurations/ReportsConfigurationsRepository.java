package com.renratro.android.psscore.datacollection.reportsconfigurations;

import java.util.HashMap;
import java.util.Map;

/**
 * The report configurations by report type (set from the server's settings).
 */
public final class ReportsConfigurationsRepository
{
    private static final Map<String, ReportConfiguration> configurations = new HashMap<String, ReportConfiguration>();

    private ReportsConfigurationsRepository()
    {
    }

    public static synchronized ReportConfiguration get(String reportType)
    {
        return configurations.get(reportType);
    }
}
