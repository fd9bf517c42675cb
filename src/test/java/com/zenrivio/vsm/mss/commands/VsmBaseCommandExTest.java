/*
 * Tests the fields of the remote status report. StatusCommand builds them in its constructor with
 * code "os". The clean case expects "ost" to be "3", no "re" field, and "ls" to be the stored
 * last-scan seconds moved into local time. After a trojan is reported, a new command is expected
 * to give "ost" as "0" and "re" as "204".
 */
package com.zenrivio.vsm.mss.commands;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.config.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class VsmBaseCommandExTest {

    /** A status command as the remote status report builds it. */
    static class StatusCommand extends VsmBaseCommandEx {
        StatusCommand(Context context) {
            super(context, "os");
            // The fields are computed once, at construction, so a new command is needed to see a
            // threat reported later.
            reportStats(context);
        }

        @Override
        public void onStop() {
        }
    }

    @Test
    public void theStatusReportTellsOfThreatsAndTheLastScanInLocalTime() throws Exception {
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        ScanFixture.startEngine(ctx);
        // getOffset returns milliseconds, so dividing by 1000 gives seconds. For example, UTC+2
        // gives 7200, and "ls" is then "8200".
        long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        ConfigStore.getInstance(ctx).setValue("SETTINGS", "reportLastScan", "1000");

        // The engine was started and the last-scan time stored before this command is built, so
        // the report reads both.
        StatusCommand clean = new StatusCommand(ctx);
        assertEquals("3", clean.getField("ost"));
        assertNull(clean.getField("re"));
        assertEquals(Long.toString(1000 + offset), clean.getField("ls"));

        ThreatManager.getInstance().reportThreat(Threat.create(ContentType.APP.getTypeString(), "com.example.trojan",
                Threat.Type.Trojan, "Android/Stealer", null, "com.example.trojan", 100, "com.example.trojan"));
        StatusCommand infected = new StatusCommand(ctx);
        assertEquals("0", infected.getField("ost"));
        assertEquals("204", infected.getField("re"));
    }
}
