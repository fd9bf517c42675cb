package com.zenrivio.vsmandroid;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.activities.VZWThreatListView;
import com.zenrivio.android.framework.Framework;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.vsm.FileTrustManager;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A manual scan that finds the EICAR test file ends on the infection alert, which lists it and opens its details. */
@RunWith(RobolectricTestRunner.class)
public class InfectionAlertTest {
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private static void runUntil(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A manual scan of the device with the EICAR test file in its downloads; the file. */
    private static File scanTheTestFile(Application app) throws Exception {
        Framework.getInstance(app).waitUntilInitialized();
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowLooper.idleMainLooper();
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        assertTrue(dir.mkdirs());
        File eicar = new File(dir, "eicar.com");
        try (FileOutputStream out = new FileOutputStream(eicar)) {
            out.write(EICAR.getBytes(StandardCharsets.UTF_8));
        }

        ActivityController<ScanProgress> scan = Robolectric.buildActivity(ScanProgress.class).setup();
        runUntil(() -> scan.get().isFinishing(), 30000);
        assertTrue(scan.get().isFinishing());
        lastScan = scan.get();
        return eicar;
    }

    private static ScanProgress lastScan;

    @Test
    public void aScanThatFindsTheTestFileEndsOnTheInfectionAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File eicar = scanTheTestFile(app);
        String uri = Threat.buildObjUri("file", eicar.getPath());
        assertTrue(ThreatManagerImpl.getInstance(app).isInfected(uri));
        // one threat for the one infected file (the app's own package holds no signature text)
        assertEquals(1, ThreatManagerImpl.getInstance(app).getAllInfectedObjList().size());

        Intent opened = shadowOf(lastScan).getNextStartedActivity();
        assertEquals(InfectionAlert.class.getName(), opened.getComponent().getClassName());
        ActivityController<InfectionAlert> alert = Robolectric.buildActivity(InfectionAlert.class, opened).setup();
        ListView list = alert.get().findViewById(R.id.id_threat_listview);
        runUntil(() -> list.getAdapter().getCount() > 0, 10000);
        assertEquals(uri, ((Threat) list.getAdapter().getItem(0)).getKey());
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.vsm_str_detected_one_threat),
                ((TextView) alert.get().findViewById(R.id.id_banner_title)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(alert.get()).getNextStartedActivity();
        assertEquals(AlertDetails.class.getName(), details.getComponent().getClassName());
    }

    /** Fix on the carrier's threat list deletes the infected file; the list then offers a new scan. */
    @Test
    public void fixDeletesTheInfectedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File eicar = scanTheTestFile(app);
        ActivityController<VZWThreatListView> screen = Robolectric.buildActivity(VZWThreatListView.class).setup();
        ListView list = screen.get().findViewById(R.id.id_threat_listview);
        runUntil(() -> list.getAdapter().getCount() > 0, 10000);
        int at = 0;
        while (!eicar.getPath().equals(((Threat) list.getAdapter().getItem(at)).getTarget())) {
            at++;
        }
        TextView row = (TextView) list.getAdapter().getView(at, null, list).findViewById(R.id.id_alert_virus);
        assertEquals(eicar.getPath(), row.getText().toString());   // the row names its file

        Button fix = screen.get().findViewById(R.id.btn_remove);
        assertEquals(View.VISIBLE, fix.getVisibility());
        fix.performClick();
        runUntil(() -> list.getAdapter().getCount() == 0, 10000);
        assertFalse(eicar.exists());
        assertEquals(app.getString(R.string.scan_again), fix.getText().toString());
    }

    /** The home key on the threat list, where the found threat starts selected, keeps no threat. */
    @Test
    public void theHomeKeyTrustsNoThreat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Framework.getInstance(app).waitUntilInitialized();
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
        File file = new File(app.getFilesDir(), "eicar.com");
        assertTrue(file.createNewFile());
        Threat threat = Threat.create(ContentType.FILE.getTypeString(), file.getPath(), Threat.Type.Virus,
                "EICAR-Test-File", "", "", 100, file.getPath());
        ThreatManager.getInstance().reportThreat(threat);
        try {
            ActivityController<InfectionAlert> alert = Robolectric.buildActivity(InfectionAlert.class).setup();
            ListView list = alert.get().findViewById(R.id.id_threat_listview);
            runUntil(() -> list.getAdapter().getCount() > 0, 10000);
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            ShadowLooper.idleMainLooper();
            assertFalse(FileTrustManager.getInstance(app).isTrusted(threat.getObjectKey()));
        } finally {
            ThreatManager.getInstance().reportThreat(threat, false);   // the process's threats stay the scan's alone
        }
    }
}
