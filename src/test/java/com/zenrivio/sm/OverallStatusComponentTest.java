package com.zenrivio.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixsarix.stub.CommandServerStub;
import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The framework's overall status component sends the protection states (web, real-time scan, app
 * privacy) to the command server when a scan setting or app privacy's real-time scan changes.
 */
@RunWith(RobolectricTestRunner.class)
public class OverallStatusComponentTest {
    private final CommandServerStub server = new CommandServerStub();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void changedSettingsSendTheOverallStatus() throws Exception {
        Application app = start();
        int before = server.getReceived().size();

        ConfigStore.getInstance(app).setValue("SETTINGS", "OasSwitch", "false");
        List<String> first = fields(waitFor(before + 1).get(before));
        assertEquals("os", first.get(0));
        assertEquals("0", value(first, "-oas"));
        assertEquals("1", value(first, "-wp"));
        assertEquals("1", value(first, "-pp"));
        assertEquals("3", value(first, "-ost"));                  // scan reported: no threats

        ConfigStore.getInstance(app).setValue("SETTINGS", "OdsType", "1");
        AppPrivacyManager.getInstance(app).setRealtimeScanEnabled(false);
        List<String> received = waitFor(before + 2);
        assertEquals(before + 2, received.size());                // not a status setting: nothing sent
        assertEquals("0", value(fields(received.get(before + 1)), "-pp"));
    }

    /** The last threat removed outside a scan: the status tells that no threats remain. */
    @Test
    public void removingTheLastThreatSendsTheStatus() throws Exception {
        start();
        Threat t = Threat.create("file", "/sdcard/eicar.com", Threat.Type.Virus, "EICAR-Test-File", null, null, 100, "/sdcard/eicar.com");
        int found = server.getReceived().size();
        ThreatManager.getInstance().reportThreat(t);
        int before = waitFor(found + 1).size();                   // the threat's detection status
        ThreatManager.getInstance().reportThreat(t, false);
        assertEquals("3", value(fields(waitFor(before + 1).get(before)), "-ost"));
    }

    private Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        ConfigManager config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL, "http://127.0.0.1:" + server.start(0) + "/");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_registered", true).commit();
        SAStorageAgent.getSettingsStorage(app).edit().putBoolean("protection", true).commit();
        AppPrivacyManager.getInstance(app).setEnabled(true);
        // A paid licence reaches the component through the licence listeners.
        config.setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), true);
        idle();
        return app;
    }

    private static List<String> fields(String line) {
        return Arrays.asList(line.trim().split(" "));
    }

    private static String value(List<String> fields, String key) {
        int at = fields.indexOf(key);
        assertTrue(fields + " has " + key, at > 0);
        return fields.get(at + 1);
    }

    private void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private List<String> waitFor(int lines) throws InterruptedException {
        for (int i = 0; i < 2400 && server.getReceived().size() < lines; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return server.getReceived();
    }
}
