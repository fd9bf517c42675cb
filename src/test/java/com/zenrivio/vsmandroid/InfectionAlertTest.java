/*
 * Runs a full manual scan from ScanProgress with the EICAR test string in a Download file on
 * external storage. When the scan ends, the test checks that the file is recorded as infected and
 * that InfectionAlert was started. It then waits for the alert's list to fill, finds the test
 * file's row by its key, checks the banner count, and clicks the row to reach AlertDetails.
 * runUntil only polls; every check after it asserts on its own.
 */
package com.zenrivio.vsmandroid;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A manual scan that finds the EICAR test file ends on the infection alert, which lists it and opens its details. */
@RunWith(RobolectricTestRunner.class)
public class InfectionAlertTest {
    /**
     * The EICAR test string, with its backslash escaped for Java. It is written to disk as UTF-8
     * bytes.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /**
     * Polls every 20 ms, idling the main looper, until done returns true or the time runs out. It
     * never fails by itself.
     */
    private static void runUntil(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aScanThatFindsTheTestFileEndsOnTheInfectionAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Framework.getInstance(app).waitUntilInitialized();
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        // Read access to external storage is granted before the scan, which scans the Download
        // folder there.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowLooper.idleMainLooper();
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        // mkdirs returns false if the folder already exists, which fails the test here.
        assertTrue(dir.mkdirs());
        File eicar = new File(dir, "eicar.com");
        try (FileOutputStream out = new FileOutputStream(eicar)) {
            out.write(EICAR.getBytes(StandardCharsets.UTF_8));
        }

        // setup() alone starts the scan, and the screen finishes when the scan ends.
        ActivityController<ScanProgress> scan = Robolectric.buildActivity(ScanProgress.class).setup();
        runUntil(() -> scan.get().isFinishing(), 30000);
        assertTrue(scan.get().isFinishing());
        // The key is built from the "file" scheme and the path, and is matched against
        // Threat.getKey below.
        String uri = Threat.buildObjUri("file", eicar.getPath());
        assertTrue(ThreatManagerImpl.getInstance(app).isInfected(uri));

        Intent opened = shadowOf(scan.get()).getNextStartedActivity();
        assertEquals(InfectionAlert.class.getName(), opened.getComponent().getClassName());
        ActivityController<InfectionAlert> alert = Robolectric.buildActivity(InfectionAlert.class, opened).setup();
        ListView list = alert.get().findViewById(R.id.id_threat_listview);
        // The alert's list fills asynchronously, so the test waits up to 10 seconds for a first
        // row.
        runUntil(() -> list.getAdapter().getCount() > 0, 10000);
        // (under Robolectric the app's own package holds the test's EICAR string too, and is listed as well)
        int row = -1;
        // Every row is checked, and row keeps the last one whose key matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (uri.equals(((Threat) list.getAdapter().getItem(i)).getKey())) {
                row = i;
            }
        }
        assertTrue("the test file is listed", row >= 0);
        // Idling once more lets the banner catch up with the list's final count.
        ShadowLooper.idleMainLooper();
        // The banner is expected to show the adapter's full count, passed as a string, including
        // any extra row.
        assertEquals(app.getString(R.string.vsm_str_detected_threats, "" + list.getAdapter().getCount()),
                ((TextView) alert.get().findViewById(R.id.id_banner_title)).getText().toString());

        // Clicking the test file's row must start the details screen.
        shadowOf(list).performItemClick(row);
        Intent details = shadowOf(alert.get()).getNextStartedActivity();
        assertEquals(AlertDetails.class.getName(), details.getComponent().getClassName());
    }
}
