package com.zenrivio.report.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyticsReportChannelTest {
    private static boolean hit(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Broadcaster")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void screenReportsReachTheAnalyticsLibraryOnceItIsInitialized() {
        Context context = RuntimeEnvironment.getApplication();
        RegistrationStorage.getInstance(context).setEulaAccepted(true);
        final boolean[] initialized = {false};
        AnalyticsReportChannel channel = new AnalyticsReportChannel(context, null);
        channel.setInitListener(new InitListener() {
            @Override
            public void onInitialized() {
                initialized[0] = true;
            }
        });
        ReportManager.getInstance(context).register(channel);
        assertTrue(initialized[0]);

        Report report = ReportFactory.createReport("screen");
        report.putField("screen", "ChannelTestScreen");
        report.putField("feature", "General");
        new ReportSessionImpl(context).send(report);
        assertTrue(hit("ChannelTestScreen"));

        // A report with no Track method of its name is not tracked.
        Report other = ReportFactory.createReport("nosuchtracker");
        other.putField("screen", "UntrackedScreen");
        new ReportSessionImpl(context).send(other);
        assertTrue(!hit("UntrackedScreen"));
    }

    @Test
    public void eachInitializationEndsItsHandlerThread() throws Exception {
        AnalyticsReportChannel channel = new AnalyticsReportChannel(RuntimeEnvironment.getApplication(), null);
        channel.initialize();
        channel.initialize();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("HandlerThread".equals(thread.getName())) {
                thread.join(30000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
