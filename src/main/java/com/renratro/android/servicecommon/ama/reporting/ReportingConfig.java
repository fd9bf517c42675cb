package com.renratro.android.servicecommon.ama.reporting;

/**
 * Which application reports the account server gets (bit flags from the configuration).
 */
public class ReportingConfig
{
    private final int reportingFlags;

    private ReportingConfig(int reportingFlags)
    {
        this.reportingFlags = reportingFlags;
    }

    public static ReportingConfig create(int reportingFeatures)
    {
        return new ReportingConfig(reportingFeatures);
    }

    public int getReportingFlags()
    {
        return reportingFlags;
    }
}
