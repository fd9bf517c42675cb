package com.zenrivio.fragments;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.activities.VZWThreatListView;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.android.framework.Framework;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The security screen's home scanner: a tap scans the device, the ring ends on the threats found, and a tap on it opens their list. */
@RunWith(RobolectricTestRunner.class)
public class VSMHomeScannerFragmentTest {

    @Test
    public void aTapScansAndTheResultOpensTheThreatList() throws Exception {
        Application app = licensedWithABadApp();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        VSMHomeScannerFragment scanner = (VSMHomeScannerFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.vsm_home_scanner);
        TextView info = scanner.getView().findViewById(R.id.scan_info);
        assertEquals(app.getString(R.string.tap_to_scan), info.getText().toString());

        scanner.getView().findViewById(R.id.scan_status).performClick();
        String found = app.getString(R.string.vsm_str_detected_one_threat);
        long end = System.currentTimeMillis() + 60000;
        while (!found.equals(info.getText().toString()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(java.util.Collections.singletonList("app://com.example.bad"),
                ThreatManagerImpl.getInstance(app).getAllInfectedObjList());
        assertEquals(found, info.getText().toString());
        assertEquals(true, SettingsStore.getInstance(app).getLastScanTime() > 0);

        scanner.getView().findViewById(R.id.scan_status).performClick();
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(VZWThreatListView.class.getName(), list.getComponent().getClassName());
    }

    /** A licensed device with an installed app that the signatures name (each test has a new application). */
    static Application licensedWithABadApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Framework.getInstance(app).waitUntilInitialized();
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ConfigStore.getInstance(app).setValue("SETTINGS", "MessageScan", "false");
        shadowOf(Looper.getMainLooper()).idle();
        ScanFixture.install(app, "com.example.bad", ScanFixture.apk(app, "bad", ScanFixture.BAD_DEX));
        ScanFixture.update(ScanFixture.datFile(app, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        // the scan state of a fresh process (the test JVM keeps the last test's)
        com.zenrivio.utils.ScanGlobals.scanState = 1;
        com.zenrivio.utils.ScanGlobals.lastState = 0;
        return app;
    }
}
