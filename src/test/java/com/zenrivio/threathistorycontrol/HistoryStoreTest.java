package com.zenrivio.threathistorycontrol;

import android.content.Context;

import com.zenrivio.engagement.AidlEventsDatabase;
import com.zenrivio.scansummarycontrol.ScanSummaryControl_Log;
import com.zenrivio.scansummarycontrol.ScanSummaryLog;
import com.zenrivio.scansummarycontrol.room.ScanSummary;
import com.zenrivio.scansummarycontrol.room.ScanSummaryDao;
import com.zenrivio.threathistorycontrol.room.ThreatHistoryDao;
import com.zenrivio.threathistorycontrol.room.ThreatHistorySummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The threat history and scan summaries in the events database, as the device-management service reads them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Room refuses the main thread; the service reads on a binder thread. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(work).get(60, TimeUnit.SECONDS);
        } finally {
            thread.shutdown();
        }
    }

    @Test
    public void threatHistoryKeepsDetectionAndResolutionTimes() throws Exception {
        List<ThreatHistoryLog> logs = offMain(() -> {
            ThreatHistoryDao dao = AidlEventsDatabase.Companion.getInstance(ctx).threatHistoryDao();
            dao.insertThreatHistory(new ThreatHistorySummary("Malware", "app://com.example.bad", 1000L, 0L));
            dao.insertThreatHistory(new ThreatHistorySummary("PUP", "file:///sdcard/a.apk", 2000L, 0L));
            assertTrue(dao.doesThreatRefIdExist("app://com.example.bad"));
            assertFalse(dao.doesThreatRefIdExist("app://com.example.good"));
            dao.updateThreatResolvedTime("app://com.example.bad", 5000L);
            return ThreatHistoryReport.getInstance(ctx).getThreatHistoryLogs();
        });
        assertEquals(2, logs.size());
        assertEquals("Malware", logs.get(0).getThreatType());
        assertEquals(1000L, logs.get(0).getDetectedTimeStamp());
        assertEquals(5000L, logs.get(0).getResolvedTimeStamp());
        assertEquals(0L, logs.get(1).getResolvedTimeStamp());
    }

    @Test
    public void scanSummariesAreListedWithTimeTextAndThreatCount() throws Exception {
        long now = System.currentTimeMillis();
        List<ScanSummaryLog> logs = offMain(() -> {
            ScanSummaryDao dao = AidlEventsDatabase.Companion.getInstance(ctx).scanSummaryDao();
            dao.insertScanSummary(new ScanSummary(now - DAY, "Full scan completed", "2"));
            dao.insertScanSummary(new ScanSummary(now, "Quick scan completed", "0"));
            return new ScanSummaryControl_Log(ctx).getSecurityLogs();
        });
        assertEquals(2, logs.size());
        assertEquals(now - DAY, logs.get(0).getTimeMillis());
        assertEquals("Full scan completed", logs.get(0).getDescription());
        assertEquals("2", logs.get(0).getThreatCount());
        assertEquals("0", logs.get(1).getThreatCount());
    }
}
