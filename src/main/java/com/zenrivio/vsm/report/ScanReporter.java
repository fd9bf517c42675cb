package com.zenrivio.vsm.report;

import android.content.Context;

import com.ixsarix.dataStorage.DataStorage;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.sm.OverallStatusComponent.ThreatRecord;

import java.util.List;

/**
 * Reports a finished device scan: its threats (status and name, one a line) are kept as the last
 * threat report, and the scan's outcome (engine code: 6 done, 4 stopped), what it scanned and
 * found, the threats left to settle and whether the user started it go out as a "Security Scan"
 * event through the report channels.
 */
public final class ScanReporter {
	private static ScanReporter instance;
	private final Context context;

	private ScanReporter(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ScanReporter getInstance(Context context) {
		if (instance == null) {
			instance = new ScanReporter(context);
		}
		return instance;
	}

	public void report(int result, int scanned, int infected, int threatCount, List<ScanResult> unsettled,
			boolean manual, List<ThreatRecord> threats) {
		StringBuilder lines = new StringBuilder();
		if (threats != null) {
			for (ThreatRecord threat : threats) {
				lines.append(threat.status).append('\t').append(threat.name).append('\n');
			}
		}
		DataStorage.getInstance(context).setLastThreatReport(lines.toString());

		ReportSession session = new ReportSessionImpl(context);
		if (!session.isEnabled()) {
			return;
		}
		Report report = ReportFactory.createReport("event");
		report.putField("event", "security_scan_completed");
		report.putField("category", "Security Scan");
		report.putField("action", result == 6 ? "Scan Completed" : "Scan Stopped");
		report.putField("feature", "Security");
		report.putField("userInitiated", String.valueOf(manual));
		report.putField("scanned", String.valueOf(scanned));
		report.putField("infected", String.valueOf(infected));
		report.putField("threats", String.valueOf(threatCount));
		report.putField("unsettled", String.valueOf(unsettled == null ? 0 : unsettled.size()));
		session.send(report);
	}
}
