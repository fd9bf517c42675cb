package com.zenrivio.vsmandroid;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A tap on the scan tile scans the device; when done the tile counts the threats found. */
@RunWith(RobolectricTestRunner.class)
public class VsmScanTest {

    @Test
    public void theTileScansAndCountsTheThreats() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Framework.getInstance(app).waitUntilInitialized();
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ConfigStore.getInstance(app).setValue("SETTINGS", "MessageScan", "false");
        shadowOf(Looper.getMainLooper()).idle();
        ScanFixture.install(app, "com.example.bad", ScanFixture.apk(app, "bad", ScanFixture.BAD_DEX));
        ScanFixture.update(ScanFixture.datFile(app, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());

        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        VsmScan tile = new VsmScan();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tile).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = tile.getView().findViewById(R.id.title);
        assertEquals(app.getString(R.string.vsm_str_menu_item_scan_now), title.getText().toString());

        tile.getView().performClick();
        long end = System.currentTimeMillis() + 30000;
        while (ThreatManagerImpl.getInstance(app).getAllInfectedObjList().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList("app://com.example.bad"), ThreatManagerImpl.getInstance(app).getAllInfectedObjList());
        // (the tile shows the outcome when the user comes back to it)
        screen.pause().resume();
        TextView summary = tile.getView().findViewById(R.id.summary);
        end = System.currentTimeMillis() + 10000;
        while (!app.getString(R.string.vsm_str_1_threat_found).equals(summary.getText().toString())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.vsm_str_menu_item_scan_now), title.getText().toString());
        assertEquals(app.getString(R.string.vsm_str_1_threat_found), summary.getText().toString());
    }
}
