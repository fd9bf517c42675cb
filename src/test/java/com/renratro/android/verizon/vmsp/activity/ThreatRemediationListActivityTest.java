package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.actionbar.MainActionBarActivity;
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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThreatRemediationListActivityTest
{
    /** All threats checked and removed: the files go, the history keeps each, and the empty list returns home. */
    @Test
    public void removingAllThreatsReturnsHome() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // the scan engine's actions come from the program's start (VmspApplication -> framework -> scan component)
        Framework.getInstance(app).waitUntilInitialized();
        ThreatManager.getInstance().clearThreatRecords();
        File[] files = { new File(app.getFilesDir(), "a.apk"), new File(app.getFilesDir(), "b.apk") };
        for (File file : files)
        {
            assertTrue(file.createNewFile());
            ThreatManager.getInstance().reportThreat(Threat.create(ContentType.FILE.getTypeString(), file.getPath(),
                    Threat.Type.Virus, "Android/Test", null, null, 1, file.getName()));
        }

        ThreatRemediationListActivity list = Robolectric.buildActivity(ThreatRemediationListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.list_threat_items);
        assertEquals(2, rows.getAdapter().getCount());
        assertFalse(list.findViewById(R.id.removeThreat).isEnabled());
        list.findViewById(R.id.select_all_threat).performClick();
        assertTrue(list.findViewById(R.id.removeThreat).isEnabled());

        list.findViewById(R.id.removeThreat).performClick();
        long end = System.currentTimeMillis() + 60000;
        while (!list.isFinishing() && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(list.isFinishing());
        assertFalse(files[0].exists() || files[1].exists());
        assertEquals(2, ThreatEventWriter.getHistoryQueue(app).size());
        assertEquals(MainActionBarActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
