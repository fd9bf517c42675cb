/*
 * Builds a new ReportConfiguration on every call from three keys suffixed with the report type,
 * read from ConfigurationManager. Nothing is cached, so configuration changes apply from the next
 * call.
 */
package com.renratro.android.psscore.datacollection.reportsconfigurations;

import com.renratro.psscore.utils.ConfigurationManager;

/**
 * The report configuration of each report type, from the configuration values
 * "Mobile_Report_IsEnabled_&lt;type&gt;", "Mobile_Report_MaxReportsToPersist_&lt;type&gt;" and
 * "Mobile_Report_MaxDataSizeInBytes_&lt;type&gt;" (enabled, no limits when unset).
 */
public final class ReportsConfigurationsRepository
{
    private ReportsConfigurationsRepository()
    {
    }

    public static ReportConfiguration get(String reportType)
    {
        ConfigurationManager config = ConfigurationManager.getInstance();
        // A fresh object each time, so a caller changing its fields does not affect other callers.
        ReportConfiguration configuration = new ReportConfiguration();
        configuration.isEnabled = config.get("Mobile_Report_IsEnabled_" + reportType, Boolean.class, true);
        // For example, a type "Calls" reads "Mobile_Report_MaxReportsToPersist_Calls"; -1 is the
        // result when that key is unset.
        configuration.MaxReportsToPersist = config.get("Mobile_Report_MaxReportsToPersist_" + reportType, Integer.class, -1);
        // The largest long value is the default, so no real data size reaches it when the key is
        // unset.
        configuration.MaxDataSizeInBytes = config.get("Mobile_Report_MaxDataSizeInBytes_" + reportType, Long.class, Long.MAX_VALUE);
        return configuration;
    }
}
