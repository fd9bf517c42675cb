package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.vsm.resources.R;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The details of one detected threat, opened from a threat list: Remove deletes the object and closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class AlertDetailsTest {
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

    private ActivityController<AlertDetails> open(Threat threat) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDetails.ignoreThreatWithUi(list, threat);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(AlertDetails.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlertDetails.class, started);
    }

    @Test
    public void removeDeletesTheInfectedFile() throws Exception {
        File file = new File(app.getFilesDir(), "eicar.com");
        assertTrue(file.createNewFile());
        Threat threat = Threat.create(ContentType.FILE.getTypeString(), file.getPath(), Threat.Type.Virus,
                "EICAR-Test-File", null, file.getPath(), 100, file.getPath());
        ThreatManager.getInstance().reportThreat(threat);

        ActivityController<AlertDetails> details = open(threat).setup();
        assertEquals("eicar.com", ((TextView) details.get().findViewById(R.id.title_name)).getText().toString());
        assertEquals(app.getString(R.string.vsm_str_button_remove),
                ((Button) details.get().findViewById(R.id.btn_remove)).getText().toString());

        ((Button) details.get().findViewById(R.id.btn_remove)).performClick();
        long end = System.currentTimeMillis() + 60000;
        while (!details.get().isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(details.get().isFinishing());
        assertFalse(file.exists());
    }

    @Test
    public void withoutTheScanLicenceTheScreenDoesNotOpen() throws Exception {
        File file = new File(app.getFilesDir(), "x.com");
        assertTrue(file.createNewFile());
        Threat threat = Threat.create(ContentType.FILE.getTypeString(), file.getPath(), Threat.Type.Virus,
                "EICAR-Test-File", null, file.getPath(), 100, file.getPath());
        ThreatManager.getInstance().reportThreat(threat);
        ConfigManager.getInstance(app).setLicenseInfo(0, 0L, 0L, false);
        ShadowLooper.idleMainLooper();
        // a screen that finishes in onCreate is not resumed
        AlertDetails details = open(threat).create().get();
        assertTrue(details.isFinishing());
        assertEquals(null, details.findViewById(R.id.btn_remove));
    }
}
