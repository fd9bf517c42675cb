package com.zenrivio.vsm;

import android.content.Context;

import app.manager.TrustedAppsStore;
import app.manager.VirusScanManager;
import app.manager.impl.McsUpdateManagerImpl;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.cloudscan.mc20.CloudScanClient;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.config.ConfigUtils;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import servers.LocalHttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VSMComponentTest {

    @Test
    public void theFeatureFollowsTheLicenceAndItsFirstRunUpdatesTheSignatures() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // the program's own start: the framework builds and initializes the scan component
        Framework.getInstance(ctx).waitUntilInitialized();
        assertNotNull(Framework.getInstance(ctx).getComponent("vsm"));
        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 500L, true);
        ShadowLooper.idleMainLooper();
        assertFalse("no licence, no scan feature", VirusScanManager.getInstance(ctx).isEnabled());
        assertTrue(ConfigUtils.isFirstRun(ctx));

        File dat = ScanFixture.datFile(ctx, "300", ScanFixture.BAD_DEX, "Android/Stealer");
        try (LocalHttpServer server = new LocalHttpServer(dat.getParentFile(), null)) {
            ConfigStore.getInstance(ctx).setValue("UPDATE", "UpdateUrl", server.url(dat.getName()));
            ConfigManager.getInstance(ctx).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
            ShadowLooper.idleMainLooper();
            assertTrue(VirusScanManager.getInstance(ctx).isEnabled());
            assertFalse(ConfigUtils.isFirstRun(ctx));
            assertEquals("the cloud server of the app's attributes", "http://localhost:8081/aa",
                    CloudScanClient.getInstance(ctx).getSession().getServerConfig().url);

            McsUpdateMgr updates = (McsUpdateMgr) SdkManager.getInstance(ctx).getManager("sdk:McsUpdateMgr");
            long end = System.currentTimeMillis() + 60000;
            while (updates.getLastUpdate() == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertNotNull("the initial update ran", updates.getLastUpdate());
            assertTrue(McsUpdateManagerImpl.getInstance(ctx).getDATVersion().startsWith("300."));
        }

        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 2000L, true);
        ShadowLooper.idleMainLooper();
        assertFalse(VirusScanManager.getInstance(ctx).isEnabled());
    }

    @Test
    public void anUpgradeKeepsTheUsersSettingsAndItsPupChoiceFiltersAdware() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Framework.getInstance(ctx).waitUntilInitialized();
        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 500L, true);
        ShadowLooper.idleMainLooper();
        ConfigStore cfg = ConfigStore.getInstance(ctx);
        cfg.setValue("APP", "AppRun", "true");
        cfg.setValue("APP", "AppVerCode", "-1");
        cfg.setValue("SETTINGS", "PupScan", "false");
        cfg.setValue("UPDATE", "UpdateUrl", "");

        ConfigManager.getInstance(ctx).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();

        cfg = ConfigStore.getInstance(ctx);
        assertTrue(VirusScanManager.getInstance(ctx).isEnabled());
        assertFalse(ConfigUtils.isUpgraded(ctx));
        assertEquals("the user's choice stays", "false", cfg.getValue("SETTINGS", "PupScan"));
        assertEquals("packaged keys the user's file lacked are added", "true", cfg.getValue("SETTINGS", "OsuSwitch"));
        assertEquals("2", cfg.getValue("SETTINGS", "OssType"));
        assertEquals("false", cfg.getValue("APP", "FirstUpdateIsRun"));

        ThreatManager threats = ThreatManager.getInstance();
        threats.reportThreat(Threat.create(ContentType.APP.getTypeString(), "com.example.adware", Threat.Type.PUP,
                "Adware/Popups", null, "com.example.adware", 100, "com.example.adware"));
        threats.reportThreat(Threat.create(ContentType.APP.getTypeString(), "com.example.trojan", Threat.Type.Trojan,
                "Android/Stealer", null, "com.example.trojan", 100, "com.example.trojan"));
        com.zenrivio.vsm.sdk.ThreatManager screens =
                (com.zenrivio.vsm.sdk.ThreatManager) SdkManager.getInstance(ctx).getManager("sdk:ThreatMgr");
        assertFalse(screens.hasThreat(Threat.buildId(ContentType.APP.getTypeString(), "com.example.adware")));
        assertTrue(screens.hasThreat(Threat.buildId(ContentType.APP.getTypeString(), "com.example.trojan")));
        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 2000L, true);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void clearingTheAppsDataForgetsTheScanSettingsThreatsAndTrustedApps() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Framework.getInstance(ctx).waitUntilInitialized();
        ConfigManager.getInstance(ctx).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
        ConfigStore.getInstance(ctx).setValue("SETTINGS", "PupScan", "false");
        ThreatManager.getInstance().reportThreat(Threat.create(ContentType.APP.getTypeString(), "com.example.trojan",
                Threat.Type.Trojan, "Android/Stealer", null, "com.example.trojan", 100, "com.example.trojan"));
        TrustedAppsStore trusted = (TrustedAppsStore) VirusScanManager.getInstance(ctx).getManager("sdk:TrustedThreatMgr");
        trusted.addTrustedApp(new TrustedAppsStore.TrustedApp("com.example.tool", "ab12"));
        com.zenrivio.vsm.sdk.ThreatManager screens =
                (com.zenrivio.vsm.sdk.ThreatManager) SdkManager.getInstance(ctx).getManager("sdk:ThreatMgr");
        assertTrue(screens.getThreatCount() > 0);

        Framework.getInstance(ctx).reset();

        assertEquals("the packaged setting is back", "true", ConfigStore.getInstance(ctx).getValue("SETTINGS", "PupScan"));
        assertEquals(0, screens.getThreatCount());
        assertFalse(trusted.isTrusted("com.example.tool"));
        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 2000L, true);
        ShadowLooper.idleMainLooper();
    }
}
