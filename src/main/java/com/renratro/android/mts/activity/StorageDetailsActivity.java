/*
 * Shows a storage screen for either device storage (extra value 1, the default) or the SD card
 * (value 2), with a capacity summary taken from the shared scan result and a list of apps for each
 * tab. The intent extra "stroage_selected" picks the strings, the summary figures and the filter
 * each tab passes to the app manager. Rows for removable apps get an uninstall button wired to
 * RemoveButtonListener. When the activity resumes with pendingApp set, it checks whether that
 * package is still installed, reports failure or success with actionId, and clears pendingApp so
 * each removal is reported once.
 */
package com.renratro.android.mts.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.common.util.SurveyEventSender;
import com.renratro.android.mts.R;
import com.renratro.android.mts.apps.AppComparator;
import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.apps.AppUsageFilter;
import com.renratro.android.mts.storage.ScanResult;
import com.renratro.android.mts.storage.ScanResultProvider;
import com.renratro.android.mts.util.AppUsageUtils;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyEventTypes;
import com.renratro.android.util.util.ActionTracker;
import com.renratro.android.util.util.IconLoader;
import com.renratro.android.util.util.SizeFormatter;

import java.util.List;

public class StorageDetailsActivity extends BaseTabbedActivity {
    /**
     * Created when the activity object is constructed, before onCreate runs.
     */
    private final AppManager appStore = createAppManager();

    private TextView capacityTitleView;
    /**
     * 1 means device storage and 2 means SD card; read from the intent in onCreate and used by
     * every later branch.
     */
    private int storageType;
    private TextView capacitySummaryView;
    private TextView capacityNoteView;
    /**
     * App whose removal is awaiting an outcome; onResume reports on it and then clears it.
     */
    AppInfo pendingApp;
    /**
     * Identifier taken from the launching intent and attached to every result report; cleared in
     * onDestroy.
     */
    String actionId;

    @Override
    protected boolean isSecondTabEnabled() {
        // Reads the intent directly rather than storageType, so the answer does not depend on
        // onCreate having run; a missing extra counts as device storage and enables the second
        // tab.
        return getIntent().getIntExtra("stroage_selected", 1) == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        capacitySummaryView = findViewById(R.id.storage_capacity_summary);
        capacityNoteView = findViewById(R.id.storage_capacity_note);
        capacityTitleView = findViewById(R.id.storage_capacity_summary_title);
        storageType = getIntent().getIntExtra("stroage_selected", 1);
        if (storageType == 2) {
            capacityNoteView.setText(R.string.storage_sd_capacity_note);            
            capacityTitleView.setText(R.string.card_storage_capacity_title);
        } else {
            capacityNoteView.setText(R.string.storage_capacity_note);
            capacityTitleView.setText(R.string.device_storage_capacity_title);
        }
        // Runs only after storageType and the summary view are set, because it needs both.
        updateSummary();
        actionId = getIntent().getStringExtra("action_id");
    }

    @Override
    public void onResume() {
        // If the package is still installed on return, the removal is reported as failed; if it is
        // gone, it is tracked, reported as a success and sent as an uninstall survey event.
        if (pendingApp != null) {
            if (IconLoader.isPackageInstalled(getPackageManager(), pendingApp.packageName)) {
                AppUsageUtils.reportResult(this,
                        pendingApp.packageName, pendingApp.appName, pendingApp.hash,
                        actionId, "failed");
            } else {
                ActionTracker.getInstance(this).track(this, "uninstallApp", actionId);
                AppUsageUtils.reportSuccess(this,
                    pendingApp.packageName, pendingApp.appName, pendingApp.hash, actionId);

            new SurveyEventSender(
                getApplicationContext(),
                SurveyEventTypes.MTS_APP_UNINSTALL,
                null,
                "uninstallApp"
            ).send();
            }
            // Cleared so that a later resume does not report the same app again.
            pendingApp = null;
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        actionId = null;
    }

    @Override
    protected int getNoItemsId() {
        // Any value other than 1 selects the SD-card message.
        return storageType == 1 ? R.string.no_apps_on_device : R.string.no_apps_on_sdcard;
    }

    private void updateSummary() {
        // Figures come from the last scan held by the shared provider, not from a fresh
        // measurement.
        ScanResult scanResult = ScanResultProvider.getInstance(getApplicationContext()).getScanResult();
        long total = 0;
        long free = 0;
        int labelResId = 0;
        if (storageType == 1) {
            total = scanResult.internalTotal;
            free = scanResult.internalFree;
            labelResId = getTitleId();
        } else
        if (storageType == 2) {
            total = scanResult.externalTotal;
            free = scanResult.externalFree;
            labelResId = R.string.sd_storage_capacity_summary;
        }
        
        // usedFormatted holds the formatted total capacity, not the used space.
        String usedFormatted = SizeFormatter.format(total, null, 10);
        String freeFormatted = SizeFormatter.format(free, null, 10);
        // The label string receives free space first and total second, for example 12 GB free of
        // 64 GB.
        String summary = String.format(getString(labelResId), freeFormatted, usedFormatted);
        capacitySummaryView.setText(summary);
    }

    @Override
    protected List<AppInfo> loadItems() {
        // Starts from all apps, so device-storage tab 0 shows every app; only device-storage tab 1
        // narrows to internal-only apps.
        List<AppInfo> list = appStore.getApps(AppUsageFilter.ALL_APPS);
        if (storageType == 1) {
            if (getCurrentTabIndex() == 1) {
                list = appStore.getApps(AppUsageFilter.INTERNAL_ONLY);
            }
        } else
        if (storageType == 2) {
            // SD-card tab 0 uses the primary SD filter and tab 1 uses the secondary one.
            list = getCurrentTabIndex() == 0
                ? appStore.getApps(AppUsageFilter.SD_CARD_PRIMARY)
                : appStore.getApps(AppUsageFilter.SD_CARD_SECONDARY);
        }
        return list;
    }

    @Override
    protected AppComparator getComparator() {
        return AppComparator.BY_STORAGE;
    }

    @Override
    protected void bindIndicators(ImageView usageIndicator, TextView usageLabel, int usageId) {
        // One usage id selects both the dot drawable and the label text, using the red, yellow and
        // green getters below.
        AppUsageUtils.setUsageIndicator(usageIndicator, usageId, getDotRedRes(), getDotYellowRes(), getDotGreenRes());
        AppUsageUtils.setUsageIndicator(usageLabel, usageId, getLabelRedId(), getLabelYellowId(), getLabelGreenId());
    }

    @Override
    public void bindRow(AppInfo app, BaseTabbedActivity.StorageRowHolder row) {
        // Both views are set on every bind, so a row is correct whichever state it showed before.
        if (app.cannotUninstall()) {
            row.uninstallButton.setVisibility(View.GONE);
            row.cannotUninstallText.setVisibility(View.VISIBLE);
            row.cannotUninstallText.setText(updateHelpIcon());
        } else {
            row.cannotUninstallText.setVisibility(View.GONE);
            row.uninstallButton.setVisibility(View.VISIBLE);
            // The listener receives this activity and the app for this row.
            row.uninstallButton.setOnClickListener(new RemoveButtonListener(this, app));
        }
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.storage_capacity_main_layout;
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.storage_capacity_list_layout;
    }

    @Override
    protected int getTitleId() {
        return R.string.storage_capacity_summary;
    }

    /**
     * Returns a string resource id, used as the text shown for apps that cannot be uninstalled.
     */
    protected int updateHelpIcon() {
        return R.string.storage_capacity_cannot_uninstall;
    }
    
    protected int getDotRedRes() {
        return R.drawable.dot_red;
    }

    protected int getDotYellowRes() {
        return R.drawable.dot_yellow;
    }

    protected int getDotGreenRes() {
        return R.drawable.dot_green;
    }

    @Override
    protected int getLabelRedId() {
        return R.string.storage_capacity_high_usage;
    }

    @Override
    protected int getLabelYellowId() {
        return R.string.storage_capacity_medium_usage;
    }

    @Override
    protected int getLabelGreenId() {
        return R.string.storage_capacity_low_usage;
    }

    @Override
    protected int getStopAppId() {
        // On this screen the row action is labelled as uninstall.
        return R.string.uninstall_button;
    }

}
