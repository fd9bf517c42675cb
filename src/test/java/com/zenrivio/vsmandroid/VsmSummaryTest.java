/*
 * Checks that the summary card shows the threat count and the auto scan state, updates when a
 * threat is reported and the scheduled scan is turned off, and opens the infection alert. The card
 * starts with no threats and auto scan on. A file threat is then reported and OssSwitch is set to
 * "false" before a single idle, so both texts must follow in that one pass. Text is trimmed and
 * the auto scan line is matched by its ending, since it carries a label before the state.
 */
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
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan summary card follows the threats and the auto scan switches, and opens the infection alert. */
@RunWith(RobolectricTestRunner.class)
public class VsmSummaryTest {

    @Test
    public void theCardFollowsTheThreatsAndTheSwitches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Waits for startup; the licence is then set and the idle after it lets posted licence
        // work run.
        Framework.getInstance(app).waitUntilInitialized();
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        shadowOf(Looper.getMainLooper()).idle();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VsmSummary card = new VsmSummary();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        // Idling lets the card load before its first texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView threats = card.getView().findViewById(R.id.threat_status_text);
        TextView autoScan = card.getView().findViewById(R.id.scan_setting_text);
        assertEquals(app.getString(R.string.vsm_str_no_threats_found), threats.getText().toString().trim());
        // The auto scan line ends with the on state while every switch keeps its default.
        assertTrue(autoScan.getText().toString(), autoScan.getText().toString().trim().endsWith(app.getString(R.string.state_on)));

        File file = new File(app.getFilesDir(), "eicar.com");
        assertTrue(file.createNewFile());
        // Reports the threat through the threat manager, with no scan, against a real file in app
        // storage.
        ThreatManager.getInstance().reportThreat(Threat.create(ContentType.FILE.getTypeString(), file.getPath(),
                Threat.Type.Virus, "EICAR-Test-File", "", "", 100, file.getPath()));
        // The switch is written as the string "false", the same form the config's other string
        // writes in these tests use.
        ConfigStore.getInstance(app).setValue("SETTINGS", "OssSwitch", "false");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.vsm_str_1_threat_found), threats.getText().toString().trim());
        // With the scheduled scan off, the auto scan line now ends with the limited state.
        assertTrue(autoScan.getText().toString(), autoScan.getText().toString().trim().endsWith(app.getString(R.string.vsm_state_limited)));

        // Clicks the threat row, not the whole card, to open the alert.
        card.getView().findViewById(R.id.threat_table_row).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The intent is resolved through the package manager, so the check holds whether it names
        // a component or is matched some other way.
        assertEquals(InfectionAlert.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }
}
