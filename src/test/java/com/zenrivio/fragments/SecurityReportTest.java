package com.zenrivio.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavevex.suite.R;
import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.activities.VZWActivityReportActivity;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.utils.AppFileActions;
import com.zenrivio.verizon.upgrade.GracePeriodConfig;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.zenrivio.testing.Await;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The security report (activity report): opened from the dashboard's tile, its scan page, its protect-more row and the activity log. */
@RunWith(RobolectricTestRunner.class)
public class SecurityReportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
        // as the welcome screen's Continue records it
        GracePeriodConfig.setEnabled(context, true);
    }

    private Intent reportIntentFromTheDashboard() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        dashboard.findViewById(R.id.nav_activity_report).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        while (intent != null && !"mcafee.intent.action.actr".equals(intent.getAction())) {
            intent = shadowOf(dashboard).getNextStartedActivity();
        }
        return intent;
    }

    private VZWActivityReportActivity open(Intent intent) {
        ActivityController<VZWActivityReportActivity> controller =
                Robolectric.buildActivity(VZWActivityReportActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The report opened on its activity log, once the log has loaded the given number of records. */
    private View openLog(int records) throws InterruptedException {
        VZWActivityReportActivity report = open(new Intent("mcafee.intent.action.actr")
                .putExtra("key_launch_history", true));
        View logView = report.getSupportFragmentManager().findFragmentById(R.id.subPane).getView();
        ListView list = logView.findViewById(android.R.id.list);
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= records);
        return logView;
    }

    @Test
    public void anActivatedUserSeesTheLastScanAndCanProtectMoreDevicesOnATrial() {
        RegistrationStorage.getInstance(context).setActivated(true);
        long now = System.currentTimeMillis();
        ConfigManager.getInstance(context).setLicenseInfo(1, now + 86400000L, now, false);
        ConfigStore.getInstance(context).setValue("SCAN", "LastScanDate", String.valueOf(now));

        Intent intent = reportIntentFromTheDashboard();
        VZWActivityReportActivity report = open(intent);
        assertFalse(report.isFinishing());
        assertEquals(View.VISIBLE, report.findViewById(R.id.ln_last_scan_date_container).getVisibility());
        assertFalse(((TextView) report.findViewById(R.id.txt_scandate)).getText().toString().trim().isEmpty());
        assertEquals("0", ((TextView) report.findViewById(R.id.txt_appscans)).getText().toString());
        assertEquals(View.VISIBLE, report.findViewById(R.id.protect_more_devices_container).getVisibility());

        ConfigManager.getInstance(context).setLicenseInfo(0, 0, now, false);
        ConfigStore.getInstance(context).setValue("SCAN", "LastScanDate", "");
        report = open(intent);
        assertEquals(View.GONE, report.findViewById(R.id.ln_last_scan_date_container).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.protect_more_devices_container).getVisibility());
    }

    @Test
    public void theHistoryListsTheActivityLogNewestFirstAndClearingDropsIt() throws Exception {
        RegistrationStorage.getInstance(context).setActivated(true);
        File log = new File(context.getFilesDir(), "activity.log");
        try (FileWriter w = new FileWriter(log)) {
            w.write("01/02/2026 10:00 AM\tScan finished\n01/02/2026 11:00 AM\tThreat removed\n");
        }
        View logView = openLog(2);
        ListView list = logView.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Threat removed", ((TextView) newest.findViewById(R.id.id_log_record_contents)).getText().toString());

        logView.findViewById(R.id.clear_all).performClick();
        assertFalse(log.exists());
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
    }

    @Test
    public void anActionOnAThreatIsRecordedInTheActivityLog() throws Exception {
        RegistrationStorage.getInstance(context).setActivated(true);
        // what the threat details screen calls after quarantining, then after a failed removal
        AppFileActions.onQuarantineSucceeded(context, "Android/Stealer");
        AppFileActions.onAppRemoveFailed(context, "Flashlight");
        ListView list = openLog(2).findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Remove Failed: Flashlight", ((TextView) newest.findViewById(R.id.id_log_record_contents)).getText().toString());
        assertFalse(((TextView) newest.findViewById(R.id.id_log_record_date)).getText().toString().isEmpty());
    }

    @Test
    public void anUnactivatedDeviceOrAnUpgradeWithoutTheEulaIsNotShownTheReport() {
        assertTrue(open(new Intent("mcafee.intent.action.actr")).isFinishing());
        RegistrationStorage.getInstance(context).setActivated(true);
        GracePeriodConfig.setEnabled(context, false);
        assertTrue(open(new Intent("mcafee.intent.action.actr")).isFinishing());
    }
}
