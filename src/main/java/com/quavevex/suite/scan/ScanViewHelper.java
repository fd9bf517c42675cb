package com.quavevex.suite.scan;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.AppDataItem;
import com.zenrivio.utils.UiUtils;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;
import com.quavevex.suite.fragments.MainScanFragmentX;

import java.util.ArrayList;

/**
 * The main scan tile's views as the last scan's result (its date and the threats it left) sets
 * them.
 */
public final class ScanViewHelper {

    private ScanViewHelper() {
    }

    /** Before any result: the status asks for a tap, the last scan date is hidden. */
    public static void initStatusViews(TextView statusView, TextView lastScanDateView) {
        statusView.setText(R.string.tap_to_scan);
        statusView.setVisibility(View.VISIBLE);
        lastScanDateView.setVisibility(View.GONE);
    }

    /**
     * A device scan finished and its end is kept (the scan configuration's last scan date); the
     * threats recorded since are put in the main scan tile's shared list.
     */
    public static boolean hasScanResult() {
        Context context = ConfigStorage.getAppContext();
        if (context == null || SettingsStore.getInstance(context).getLastScanTime() == 0) {
            return false;
        }
        ArrayList<AppDataItem> threats = new ArrayList<AppDataItem>();
        ThreatManager manager = (ThreatManager) SdkManager.getInstance(context).getService("sdk:ThreatMgr");
        if (manager != null) {
            for (String id : manager.getPackages()) {
                for (Threat threat : manager.getThreats(id)) {
                    ThreatInfo info = new ThreatInfo();
                    info.threat = threat;
                    info.flagged = true;
                    threats.add(info);
                }
            }
        }
        MainScanFragmentX.threatList.clear();
        MainScanFragmentX.threatList.addAll(threats);
        return true;
    }

    public static void showThreatCount(ArrayList<AppDataItem> threats, TextView countView) {
        countView.setText(threatCountText(countView.getContext(), threats.size()));
        countView.setVisibility(View.VISIBLE);
    }

    /** The shield's line: at risk while threats are left, else protected. */
    public static void updateShieldStatus(Activity activity, TextView shieldStatusView, ArrayList<AppDataItem> threats) {
        shieldStatusView.setText(threats.isEmpty() ? R.string.scanx_shield_protected : R.string.scanx_shield_at_risk);
        shieldStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * The title and status for a running scan, a result (what the threats are and what a tap
     * does) or, with neither, the start.
     */
    public static void updateScanTexts(Context context, ArrayList<AppDataItem> threats, TextView titleView,
            TextView statusView, TextView lastScanDateView, boolean showResult, boolean scanning) {
        statusView.setVisibility(View.VISIBLE);
        if (scanning) {
            titleView.setText(R.string.scanning);
            statusView.setText(R.string.scan_in_progress);
            lastScanDateView.setVisibility(View.GONE);
            return;
        }
        if (showResult) {
            titleView.setText(threats.isEmpty() ? context.getString(R.string.no_threats_found)
                    : threatCountText(context, threats.size()));
            statusView.setText(threats.isEmpty() ? R.string.tap_to_scan : R.string.tap_to_fix_threats_title);
        } else {
            titleView.setText(R.string.start_scan_title);
            statusView.setText(R.string.tap_to_scan);
        }
        showLastScanDate(lastScanDateView);
    }

    /** The date of the last scan, hidden while none is kept. */
    public static void showLastScanDate(TextView lastScanDateView) {
        Context context = lastScanDateView.getContext();
        long time = SettingsStore.getInstance(context).getLastScanTime();
        if (time == 0) {
            lastScanDateView.setVisibility(View.GONE);
            return;
        }
        lastScanDateView.setText(context.getString(R.string.last_scan_date) + UiUtils.formatDate(context, time));
        lastScanDateView.setVisibility(View.VISIBLE);
    }

    /**
     * The tile's images and buttons for the threats left: the threat mark with the count and
     * "remove all", or the shield (scanned clean, or tap to scan) with its pulse and "scan again"
     * once a scan ran. tapToScan lets a tap on the background start a scan.
     */
    public static void updateScanLayout(Activity activity, ArrayList<AppDataItem> threats,
            RelativeLayout scanBackground, ImageView logoView, boolean tapToScan, TextView startAgainButton,
            TextView threatCountView, TextView shieldStatusView, ImageView pulseImage, TextView removeAllButton) {
        scanBackground.setEnabled(tapToScan);
        if (!threats.isEmpty()) {
            logoView.setImageResource(R.drawable.vsm_scanner_threat_found_circle);
            showThreatCount(threats, threatCountView);
            removeAllButton.setVisibility(View.VISIBLE);
            startAgainButton.setVisibility(View.GONE);
            pulseImage.setVisibility(View.GONE);
        } else {
            boolean scanned = SettingsStore.getInstance(activity).getLastScanTime() != 0;
            logoView.setImageResource(scanned ? R.drawable.vsm_scanner_no_threats : R.drawable.vsm_home_tap_to_scan_ring);
            threatCountView.setVisibility(View.GONE);
            removeAllButton.setVisibility(View.GONE);
            startAgainButton.setVisibility(scanned ? View.VISIBLE : View.GONE);
            pulseImage.setVisibility(View.VISIBLE);
        }
        updateShieldStatus(activity, shieldStatusView, threats);
    }

    private static String threatCountText(Context context, int count) {
        return count == 1 ? context.getString(R.string.vsm_str_detected_one_threat)
                : context.getString(R.string.vsm_str_detected_threats, Integer.toString(count));
    }
}
