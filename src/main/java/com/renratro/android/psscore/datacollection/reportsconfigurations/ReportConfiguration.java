package com.renratro.android.psscore.datacollection.reportsconfigurations;

/**
 * The settings of one report type: whether it is collected, and its persistence limits.
 */
public class ReportConfiguration
{
    public boolean isEnabled;
    public int MaxReportsToPersist;
    public long MaxDataSizeInBytes;
}
