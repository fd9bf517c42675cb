package com.renratro.android.pss.service;

/**
 * How a report query runs: collect now, send now (else keep the reports for the sending
 * scheduler), or every report.
 */
class ReportQueryOptions
{
    boolean shouldCollectImmediately;
    boolean shouldSendImmediately;
    boolean shouldQueryAll;
}
