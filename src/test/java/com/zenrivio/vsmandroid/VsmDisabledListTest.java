package com.zenrivio.vsmandroid;

import android.app.Application;
import android.os.Looper;

import app.manager.TrustedAppsStore;
import app.manager.VirusScanManager;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.FragmentActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VsmDisabledListTest {

    /** The trusted-apps entry (licensed) shows only once the store holds a trusted app. */
    @Test
    public void theEntryShowsOnceAnAppIsTrusted() {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        shadowOf(Looper.getMainLooper()).idle();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VsmDisabledList entry = new VsmDisabledList();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, entry).commitNow();
        entry.onLicenseChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isHidden());

        TrustedAppsStore store = (TrustedAppsStore) VirusScanManager.getInstance(app).getManager("sdk:TrustedThreatMgr");
        assertTrue(store.addTrustedApp(new TrustedAppsStore.TrustedApp("com.example.trusted", "sig")));
        shadowOf(Looper.getMainLooper()).idle();
        entry.onLicenseChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(entry.isHidden());
    }
}
