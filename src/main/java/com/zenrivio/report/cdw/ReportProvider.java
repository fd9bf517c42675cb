package com.zenrivio.report.cdw;

import com.zenrivio.report.Report;

/**
 * Gives a report of its own data when a report channel asks (e.g. for an instrumentation post).
 */
public interface ReportProvider {
    Report getReport();
}
