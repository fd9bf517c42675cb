package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.remediation.ThreatEventWriter;
import com.zenrivio.android.framework.Framework;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThreatDetailsActivityTest
{
    /** A file threat's details remove the file; the removal closes the details and shows in the history. */
    @Test
    public void removingAThreatDeletesItAndRecordsItInTheHistory() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File infected = new File(app.getFilesDir(), "invoice.apk");
        assertTrue(infected.createNewFile());
        // the scan engine's actions come from the program's start (VmspApplication -> framework -> scan component)
        Framework.getInstance(app).waitUntilInitialized();
        ThreatManager.getInstance().clearThreatRecords();
        ThreatManager.getInstance().reportThreat(Threat.create(ContentType.FILE.getTypeString(), infected.getPath(),
                Threat.Type.Trojan, "Android/FakeInvoice", null, null, 1, "invoice.apk"));

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals(View.VISIBLE, history.findViewById(R.id.list_empty_text).getVisibility());

        ThreatDetailsActivity details = Robolectric.buildActivity(ThreatDetailsActivity.class,
                new Intent(app, ThreatDetailsActivity.class).putExtra("com.renratro.android.verizon.vmsp.threat.selected_index", 0))
                .setup().get();
        assertEquals("invoice.apk", ((TextView) details.findViewById(R.id.threat_name)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.threat_header)).getText().toString().contains("Android/FakeInvoice"));

        details.findViewById(R.id.removeThreat).performClick();
        long end = System.currentTimeMillis() + 60000;
        while (!details.isFinishing() && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(details.isFinishing());
        assertFalse(infected.exists());
        assertEquals(0, ThreatManager.getInstance().getInfectedObjCount());

        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView rows = history.findViewById(R.id.history_threat_listview);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("invoice.apk was deleted", ((TextView) row.findViewById(R.id.description)).getText().toString());
    }

    /** The history open behind another screen lists, when it comes back, the event recorded meanwhile. */
    @Test
    public void historyShownAgainListsTheNewEvent() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
        history.pause();
        ThreatEventWriter.getHistoryQueue(app).add(new String[] { "file", "ignore", "invoice.apk", "1700000000000" });
        history.resume();

        ListView rows = history.get().findViewById(R.id.history_threat_listview);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(1, rows.getAdapter().getCount());
    }
}
