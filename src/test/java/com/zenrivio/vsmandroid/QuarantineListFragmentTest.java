package com.zenrivio.vsmandroid;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;


import com.zenrivio.activity.MainActivity;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuarantineListFragmentTest {

    /** The quarantine entry opens the list of quarantined apps; restoring the selected app takes it out. */
    @Test
    public void theEntryOpensTheListAndRestoreTakesTheAppOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ScanFixture.install(app, "com.example.bad", ScanFixture.apk(app, "bad", ScanFixture.BAD_DEX));
        Threat threat = Threat.create(ContentType.APP.getTypeString(), "com.example.bad",
                Threat.Type.Malware, "Android/Stealer", null, "com.example.bad", 100, "com.example.bad");
        shadowOf(app).grantPermissions("android.permission.CHANGE_COMPONENT_ENABLED_STATE");
        QuarantineManager quarantine = QuarantineManager.getInstance(app);
        assertTrue(quarantine.quarantineApplication(new QuarantineManager.QuarantinedThreat(threat)));

        // The security screen holds the quarantine entry, shown while an app is in quarantine.
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        QuarantineEntryFragment entry = (QuarantineEntryFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.quavevex.suite.R.id.vsm_quarantine_entry);
        assertFalse(entry.isHidden());
        assertTrue(entry.takeAction());

        QuarantineListFragment list = (QuarantineListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.subPane);
        ListView listView = (ListView) list.getView().findViewById(android.R.id.list);
        settle(() -> listView.getCount() == 1);
        assertEquals(1, listView.getCount());
        assertFalse(list.getView().findViewById(R.id.btn_restore).isEnabled());

        list.getView().findViewById(R.id.selected_checkbox).performClick();
        assertEquals("1 selected", ((TextView) list.getView().findViewById(R.id.selected_text)).getText().toString());
        list.getView().findViewById(R.id.btn_restore).performClick();
        settle(() -> listView.getCount() == 0);
        assertFalse(quarantine.isQuarantined("com.example.bad"));
        assertEquals(0, listView.getCount());
        assertTrue("the entry hides once nothing is in quarantine", entry.isHidden());
    }

    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
