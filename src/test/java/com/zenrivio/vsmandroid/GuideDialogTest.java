package com.zenrivio.vsmandroid;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import app.manager.IgnoreList;
import app.manager.TrustedAppsStore;
import app.manager.VirusScanManager;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsmandroid.HandleReadOnlyThreatUtils.GuideDialogContentSet;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guide shown for a threat that cannot be deleted: its choice is carried out through the threat actions. */
@RunWith(RobolectricTestRunner.class)
public class GuideDialogTest {
    private Application app;

    @Before
    public void licensed() {
        app = RuntimeEnvironment.getApplication();
        Framework.getInstance(app).waitUntilInitialized();
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
    }

    private ActivityController<GuideDialog> open(Threat threat, GuideDialogContentSet set) {
        ThreatManager.getInstance().reportThreat(threat);
        HandleReadOnlyThreatUtils.showGuideDialog(app, threat, set);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideDialog.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GuideDialog.class, started).setup();
    }

    private static void clickAndWait(ActivityController<GuideDialog> guide, int button, java.util.concurrent.Callable<Boolean> done)
            throws Exception {
        ((Button) guide.get().findViewById(button)).performClick();
        long end = System.currentTimeMillis() + 60000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
        assertTrue(guide.get().isFinishing());
    }

    /** An ignored file: OK on the restore guide has it reported again. */
    @Test
    public void okReportsAnIgnoredFileAgain() throws Exception {
        File file = new File(app.getFilesDir(), "ignored.apk");
        assertTrue(file.createNewFile());
        Threat threat = Threat.create(ContentType.FILE.getTypeString(), file.getPath(), Threat.Type.Malware,
                "Android/Stealer", null, file.getPath(), 100, file.getPath());
        IgnoreList ignored = (IgnoreList) VirusScanManager.getInstance(app).getManager("sdk:IgnoreFileMgr");
        assertTrue(ignored.ignoreThreat(new IgnoreList.IgnoredThreat(threat)));

        ActivityController<GuideDialog> guide = open(threat, GuideDialogContentSet.FILE_RESTORE_FROM_TRUSTED_ITEMS);
        assertEquals(app.getString(R.string.vsm_str_guide_restore_trust_item),
                ((TextView) guide.get().findViewById(R.id.guide_alert_title)).getText().toString());
        assertEquals("ignored.apk", ((TextView) guide.get().findViewById(R.id.name)).getText().toString());
        clickAndWait(guide, R.id.alert_ok_btn, () -> !ignored.isIgnored(file.getPath()));
    }

    /** An unwanted (medium-risk) app that cannot be removed: OK reads "Keep" and trusts it. */
    @Test
    public void aMediumRiskAppIsKeptAndTrusted() throws Exception {
        ScanFixture.install(app, "com.example.adware", ScanFixture.apk(app, "adware", ScanFixture.GOOD_DEX));
        Threat threat = Threat.create(ContentType.APP.getTypeString(), "com.example.adware", Threat.Type.PUP,
                "Android/Adware", null, "com.example.adware", 100, "com.example.adware");
        ActivityController<GuideDialog> guide = open(threat, GuideDialogContentSet.NO_PERMISSION);
        assertEquals(app.getString(R.string.vsm_str_btn_keep),
                ((Button) guide.get().findViewById(R.id.alert_ok_btn)).getText().toString());

        TrustedAppsStore trusted = (TrustedAppsStore) VirusScanManager.getInstance(app).getManager("sdk:TrustedThreatMgr");
        clickAndWait(guide, R.id.alert_ok_btn, () -> trusted.isTrusted("com.example.adware"));
    }
}
