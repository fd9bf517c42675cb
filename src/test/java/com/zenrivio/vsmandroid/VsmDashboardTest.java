package com.zenrivio.vsmandroid;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan dashboard tile counts the recorded threats and opens the infection alert. */
@RunWith(RobolectricTestRunner.class)
public class VsmDashboardTest {

    @Test
    public void theTileCountsTheThreatsAndOpensTheInfectionAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Framework.getInstance(app).waitUntilInitialized();
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(app.getFilesDir(), "eicar.com");
        assertTrue(file.createNewFile());
        ThreatManager.getInstance().reportThreat(Threat.create(ContentType.FILE.getTypeString(), file.getPath(),
                Threat.Type.Virus, "EICAR-Test-File", "", "", 100, file.getPath()));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VsmDashboard tile = new VsmDashboard();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tile).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.vsm_str_detected_one_threat),
                ((TextView) tile.getView().findViewById(R.id.threat_summary)).getText().toString());

        tile.getView().performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfectionAlert.class.getName(), started.getComponent().getClassName());
    }

    /** The tile refreshes on resume; it must stay shown, and again after a second resume. */
    @Test
    public void theTileStaysShownWhenItResumes() throws Exception {
        Framework.getInstance(RuntimeEnvironment.getApplication()).waitUntilInitialized();
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        VsmDashboard tile = new VsmDashboard();
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tile).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tile.isHidden());
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tile.isHidden());
    }
}
