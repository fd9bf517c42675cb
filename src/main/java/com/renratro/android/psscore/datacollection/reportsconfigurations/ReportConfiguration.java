package com.renratro.android.psscore.datacollection.reportsconfigurations;

/**
 * The persistence limits of one report type.
 */
public class ReportConfiguration
{
    public int MaxReportsToPersist;
    public long MaxDataSizeInBytes;
}
