/*
 * Checks that reports reach a registered ReportChannel only once the EULA is accepted, and in the
 * form its adapter gives them. The adapter is built from an XML attribute set. As the assertions
 * show, it renames a "screen" report to "view", maps the "screen" field to "name", drops "feature"
 * and keeps no unlisted fields. The report paths used are a session send, the screen reporting
 * helper and the analytics event tracker. The channel is unregistered at the end because
 * ReportManager is a shared instance.
 */
package com.zenrivio.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;

import org.robolectric.RuntimeEnvironment;

import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.reporting.ReportFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportChannelTest {
    /**
     * Keeps every report the channel delivers so the test can read name and fields back.
     */
    static class RecordingChannel extends ReportChannel {
        final List<Report> received = new ArrayList<Report>();

        RecordingChannel(Context context) {
            // The second constructor argument is left null; attributes come in through addAdapter
            // instead.
            super(context, null);
        }

        @Override
        protected void onReport(Report report) {
            received.add(report);
        }
    }

    /**
     * Parses a single-element XML string; next() moves onto the start tag, so the returned set
     * holds that element's attributes.
     */
    private static AttributeSet attrs(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.next();
        return Xml.asAttributeSet(parser);
    }

    @Test
    public void reportsReachRegisteredChannelOnlyAfterEula() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordingChannel channel = new RecordingChannel(context);
        channel.addAdapter(new ReportAdapter(context, attrs("<a name=\"screen:view\" field=\"screen:name, !feature\"/>")));
        ReportManager.getInstance(context).register(channel);

        ReportSession session = new ReportSessionImpl(context);
        Report report = ReportFactory.createReport("screen");
        report.putField("screen", "Main");
        report.putField("feature", "General");
        // Sent before the EULA is accepted, this report never reaches the channel.
        session.send(report);
        assertTrue(channel.received.isEmpty());

        RegistrationStorage.getInstance(context).setEulaAccepted(true);
        ReportFactory.reportScreen(context, "Main", "General", null, Boolean.TRUE, null);
        // Runs queued main-looper work so the screen report is delivered before it is counted.
        ShadowLooper.idleMainLooper();

        assertEquals(1, channel.received.size());
        Report sent = channel.received.get(0);
        assertEquals("view", sent.getName());
        assertEquals("Main", sent.getField("name"));
        // "!feature" in the adapter's field list removes the field from the delivered report.
        assertNull(sent.getField("feature"));
        // Without a wildcard the adapter keeps only the fields it lists.
        assertNull(sent.getField("userInitiated"));

        // The event is counted straight after the call, with no looper run, and arrives as an
        // "event" report with the label kept and no trigger field.
        AnalyticsEvents.trackEvent(context, VZGAEvent.VPN_ERROR_EVENT, null, "timeout", "Home");
        assertEquals(2, channel.received.size());
        Report event = channel.received.get(1);
        assertEquals("event", event.getName());
        assertEquals("vpn_error_event", event.getField("event"));
        assertEquals("timeout", event.getField("label"));
        assertNull(event.getField("trigger"));
        // ReportManager is shared, so the channel is removed to keep it from receiving other
        // tests' reports.
        ReportManager.getInstance(context).unregister(channel);
    }
}
