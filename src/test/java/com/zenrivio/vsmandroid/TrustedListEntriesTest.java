package com.zenrivio.vsmandroid;

import android.app.Application;
import android.os.Looper;

import app.manager.IgnoreList;
import app.manager.QuarantineManager2;
import app.manager.TrustedAppsStore;
import app.manager.VirusScanManager;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrustedListEntriesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        // the managers live on across the methods: start from empty lists
        ((TrustedAppsStore) VirusScanManager.getInstance(app).getManager("sdk:TrustedThreatMgr")).clearData();
        ((IgnoreList) VirusScanManager.getInstance(app).getManager("sdk:IgnoreFileMgr")).clearData();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The trusted-apps entry (licensed) shows only while the store holds a trusted app, without a licence change. */
    @Test
    public void theTrustedAppsEntryFollowsTheTrustedApps() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VsmDisabledList entry = new VsmDisabledList();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, entry).commitNow();
        entry.onLicenseChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isHidden());

        TrustedAppsStore store = (TrustedAppsStore) VirusScanManager.getInstance(app).getManager("sdk:TrustedThreatMgr");
        assertTrue(store.addTrustedApp(new TrustedAppsStore.TrustedApp("com.example.trusted", "sig")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(entry.isHidden());

        assertTrue(store.delete("com.example.trusted"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isHidden());
    }

    /** The trusted-and-ignored entry follows the ignore list as it changes, without a licence change. */
    @Test
    public void theTrustedListEntryFollowsTheIgnoredFiles() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VsmTrustedList entry = new VsmTrustedList();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, entry).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isHidden());

        File file = new File(app.getFilesDir(), "ignored.apk");
        assertTrue(file.createNewFile());
        IgnoreList.IgnoredThreat threat = new IgnoreList.IgnoredThreat();
        threat.infectedObjId = file.getAbsolutePath();
        IgnoreList ignored = (IgnoreList) VirusScanManager.getInstance(app).getManager("sdk:IgnoreFileMgr");
        assertTrue(ignored.ignoreThreat(threat));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(entry.isHidden());

        assertTrue(ignored.unignoreThreat(threat));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isHidden());
    }

    /** The quarantine entry shows while an app is held in quarantine and hides once it is restored. */
    @Test
    public void theQuarantineEntryFollowsTheQuarantinedApps() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        QuarantineEntryFragment entry = new QuarantineEntryFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, entry).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isHidden());

        ScanFixture.install(app, "com.example.bad", ScanFixture.apk(app, "bad", ScanFixture.BAD_DEX));
        ThreatManager.getInstance().reportThreat(Threat.create(ContentType.APP.getTypeString(), "com.example.bad",
                Threat.Type.Malware, "Android/Stealer", null, "com.example.bad", 100, "com.example.bad"));
        shadowOf(app).grantPermissions("android.permission.CHANGE_COMPONENT_ENABLED_STATE");
        QuarantineManager2 quarantine = (QuarantineManager2) VirusScanManager.getInstance(app).getManager("sdk:QuarantineMgr");
        assertTrue(quarantine.quarantineApplication("com.example.bad"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(entry.isHidden());

        assertTrue(quarantine.restoreApplication("com.example.bad"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isHidden());
    }
}
