package com.zenrivio.vsmandroid;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.manager.impl.McsUpdateManagerImpl;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import servers.LocalHttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateProgressTest {

    /** The server the app updates from, once the first run's own update from it has ended; it now serves a newer file. */
    static LocalHttpServer serveNewerSignatures(Context ctx) throws Exception {
        Framework.getInstance(ctx).waitUntilInitialized();
        SettingsStore.getInstance(ctx).setOnboardingShown(true);
        SettingsStore.getInstance(ctx).setOnboardingComplete(true);
        File dat = ScanFixture.datFile(ctx, "300", ScanFixture.BAD_DEX, "Android/Stealer");
        LocalHttpServer server = new LocalHttpServer(dat.getParentFile(), null);
        ConfigStore.getInstance(ctx).setValue("UPDATE", "UpdateUrl", server.url(dat.getName()));
        ConfigManager.getInstance(ctx).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
        McsUpdateMgr updates = updates(ctx);
        // the first run's own update from the same server ends first
        for (int i = 0; i < 1500 && (updates.getLastUpdate() == null || updates.getCurrentTask() != null); i++) {
            Thread.sleep(20);
        }
        File newer = ScanFixture.datFile(ctx, "400", ScanFixture.BAD_DEX, "Android/Stealer");
        ConfigStore.getInstance(ctx).setValue("UPDATE", "UpdateUrl", server.url(newer.getName()));
        return server;
    }

    static McsUpdateMgr updates(Context ctx) {
        return (McsUpdateMgr) SdkManager.getInstance(ctx).getManager("sdk:McsUpdateMgr");
    }

    @Test
    public void theScreenUpdatesTheSignaturesFromTheServerAndEndsWithOk() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try (LocalHttpServer server = serveNewerSignatures(ctx)) {
            McsUpdateMgr updates = updates(ctx);
            UpdateProgress screen = Robolectric.buildActivity(UpdateProgress.class).setup().get();
            Button now = (Button) screen.findViewById(R.id.id_update_now);
            for (int i = 0; i < 1500 && (updates.getCurrentTask() != null
                    || !now.getText().toString().equals(screen.getString(R.string.ok_string))); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
            assertEquals(screen.getString(R.string.ok_string), now.getText().toString());
            assertEquals(View.GONE, screen.findViewById(R.id.id_update_hide).getVisibility());
            assertTrue(McsUpdateManagerImpl.getInstance(ctx).getDATVersion().startsWith("400."));

            now.performClick();
            assertTrue("OK closes the screen", screen.isFinishing());
        }
    }

    /** Tapping the update entry (VsmUpdate) starts a manual update from the same server and shows the new version. */
    @Test
    public void theEntryUpdatesTheSignaturesFromTheServer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try (LocalHttpServer server = serveNewerSignatures(ctx)) {
            McsUpdateMgr updates = updates(ctx);
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            VsmUpdate entry = new VsmUpdate();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, entry).commitNow();
            ShadowLooper.idleMainLooper();
            assertTrue(entry.takeAction());
            TextView version = (TextView) entry.getView().findViewById(R.id.id_update_sdb_ver);
            for (int i = 0; i < 1500 && (updates.getCurrentTask() != null
                    || !version.getText().toString().startsWith("400.")); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
            assertTrue(McsUpdateManagerImpl.getInstance(ctx).getDATVersion().startsWith("400."));
            assertEquals(updates.getVersion(), version.getText().toString());
        }
    }
}
