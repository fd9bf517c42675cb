package com.zenrivio.wifithreatalertcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrivio.engagement.AidlEventsDatabase;
import com.zenrivio.wifithreatalertcontrol.wifiRoom.WifiAlertSummary;
import com.zenrivio.wifithreatalertcontrol.wifiRoom.WifiAlertSummaryDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The Wi-Fi alert history by day in the events database, as the device-management service reads it. */
@RunWith(RobolectricTestRunner.class)
public class WifiAlertHistoryTest {

    @Test
    public void alertWrittenForADayShowsInTheHistoryWithItsIgnoredCount() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Date day = new Date(1_700_000_000_000L);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        List<WifiAlertSummaryLog> logs;
        try {
            // Room refuses the main thread; the service reads on a binder thread.
            logs = thread.submit(() -> {
                WifiAlertSummaryDao dao = AidlEventsDatabase.Companion.getInstance(ctx).wifiAlertSummaryDao();
                dao.insertWifiAlertDate(new WifiAlertSummary(day, 3, 0));
                // A second row for the same day is skipped; the day's counts change only by update.
                dao.insertWifiAlertDate(new WifiAlertSummary(day, 9, 9));
                assertTrue(dao.isAlertDateSame(day));
                dao.updateAlertIgnoredCount(1, day);
                return WifiAlert_Report.getInstance(ctx).getWifiAlerts();
            }).get(60, TimeUnit.SECONDS);
        } finally {
            thread.shutdown();
        }
        assertEquals(1, logs.size());
        assertEquals(day, logs.get(0).getAlertDate());
        assertEquals(3, logs.get(0).getWifiAlertReceivedCount());
        assertEquals(1, logs.get(0).getWifiAlertIgnoredCount());
    }
}
