package com.zenrivio.vsmandroid;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.android.framework.Framework;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan tile, reached from the dashboard, scans the device; when done it counts the threats found. */
@RunWith(RobolectricTestRunner.class)
public class VsmScanTest {

    @Test
    public void theTileScansAndCountsTheThreats() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Framework.getInstance(app).waitUntilInitialized();
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ConfigStore.getInstance(app).setValue("SETTINGS", "MessageScan", "false");
        shadowOf(Looper.getMainLooper()).idle();
        ScanFixture.install(app, "com.example.bad", ScanFixture.apk(app, "bad", ScanFixture.BAD_DEX));
        ScanFixture.update(ScanFixture.datFile(app, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());

        // The dashboard's security tile opens the security screen, which holds the scan tile.
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tiles = home.getSupportFragmentManager().findFragmentById(com.quavevex.suite.R.id.component_list);
        tiles.getChildFragmentManager().findFragmentById(com.quavevex.suite.R.id.security).getView().performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        VsmScan tile = (VsmScan) screen.get().getSupportFragmentManager().findFragmentById(com.quavevex.suite.R.id.vsm_scan);
        TextView title = tile.getView().findViewById(R.id.title);
        assertEquals(app.getString(R.string.vsm_str_menu_item_scan_now), title.getText().toString());

        tile.getView().performClick();
        long end = System.currentTimeMillis() + 60000;
        while (ThreatManagerImpl.getInstance(app).getAllInfectedObjList().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList("app://com.example.bad"), ThreatManagerImpl.getInstance(app).getAllInfectedObjList());
        // (the tile shows the outcome when the user comes back to it)
        screen.pause().resume();
        TextView summary = tile.getView().findViewById(R.id.summary);
        end = System.currentTimeMillis() + 60000;
        while (!app.getString(R.string.vsm_str_1_threat_found).equals(summary.getText().toString())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.vsm_str_menu_item_scan_now), title.getText().toString());
        assertEquals(app.getString(R.string.vsm_str_1_threat_found), summary.getText().toString());
        // The scan status line above it has heard of the threat too.
        TextView status = screen.get().getSupportFragmentManager()
                .findFragmentById(com.quavevex.suite.R.id.vsm_main_entry).getView().findViewById(R.id.summary);
        end = System.currentTimeMillis() + 60000;
        while (!status.getText().toString().contains(app.getString(R.string.vsm_str_1_threat_found))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(status.getText().toString(), status.getText().toString().contains(app.getString(R.string.vsm_str_1_threat_found)));
        // and of the scan's end: the device has been scanned
        end = System.currentTimeMillis() + 60000;
        while (status.getText().toString().contains(app.getString(R.string.vsm_str_scan_status_never_safe))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(status.getText().toString(), status.getText().toString().contains(app.getString(R.string.vsm_str_scan_status_never_safe)));
    }
}
