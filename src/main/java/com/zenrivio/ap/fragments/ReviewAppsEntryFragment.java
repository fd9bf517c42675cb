/*
 * Entry tile that switches between a scanning panel and a normal panel. It listens to the scan
 * stage monitor, the privacy manager and, after a manual scan starts, the cloud scanner.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.debug.Tracer;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanResult;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanner;
import com.zenrivio.AppPrivacy.manager.CloudScanManager;
import com.zenrivio.ap.managers.APScanUtil;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

import java.util.List;

public class ReviewAppsEntryFragment extends FeatureFragment implements
        CloudScanner.CloudScanListener, AppPrivacyManager.AppPrivacyListener {

    private static final String TAG = "ReviewAppsEntryFragment";
    private static final String TAG_REFRESH = TAG + "_REFRESH";
    private static final boolean DEBUG_REFRESH = true;

    private View mScanningPanel;
    private View mNormalPanel;

    private View normalline;
    private View scanninglline;

    /**
     * Field initializers run before the constructor body, so mRefresherCommand is already set when
     * the constructor builds this refresher.
     */
    private APScanUtil.Refresher mRefresher;
    /* mScanStageData does not guarantee a change after new command coming. */
    private ScanStageProgressListener mScanStageProgressListener;
    private APScanUtil.ScanStageMonitor mScanStageMonitor;
    /**
     * This field and the next two hold the last drawn snapshot that the refresh command compares
     * against.
     */
    private APScanUtil.ScanProgress mScanStageData;
    private int mInitialScanState;
    private int mRiskyAppCount;

    private TextView mRemindTextView;
    private ImageView img_reminder;
	
    private TextView mScanTitle;
    private TextView mScanSummary;
    private ProgressBar mProgressBar;
    private View mCancelBtn;

    /**
     * Delay passed to refreshDelayed on each scan progress callback.
     */
    public static final int PROGRESS_BAR_REFRESH_INTERVAL = 500;

    public ReviewAppsEntryFragment() {

        mRefresher = new APScanUtil.Refresher(mRefresherCommand);
    }

    /**
     * Passes the immediate flag to the refresher: onResume asks for an immediate refresh and
     * status changes ask for a non-immediate one.
     */
    private void updateFragment(boolean immediate) {
        mRefresher.refresh(immediate);
    }

    /**
     * Redraws the tile from the current monitor progress and manager state. When the feature is
     * unavailable it shows the disabled layout and leaves the snapshot untouched.
     */
    private Runnable mRefresherCommand = new Runnable() {

        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (!isAPEnable(activity)) {
                showDisable();
                return;
            }

            boolean rc;
            APScanUtil.ScanProgress current = mScanStageMonitor.getProgress();
            int state = AppPrivacyManager.getInstance(getActivity()).getInitialScanState();
            int count = AppPrivacyManager.getInstance(getActivity())
                    .getRiskyAppCount();
            // rc is false only when a previous snapshot exists and all three values match. The
            // first run, with mScanStageData still null, always redraws, even when the current
            // progress is null.
            rc = !(mScanStageData != null
                        && mScanStageData.equals(current)
                        && mInitialScanState == state
                        && mRiskyAppCount == count
                        );
            if (rc) {
                mScanStageData = current;
                mInitialScanState = state;
                mRiskyAppCount = count;
            }
            else {
                if (DEBUG_REFRESH) {
                    Tracer.debug(TAG_REFRESH, "not changed but refresh command coming...");
                }
                return;
            }
            // A null snapshot or any stage other than Preparing and Scanning falls through to the
            // normal panel.
            APScanUtil.ScanStage stage = mScanStageData != null ? mScanStageData.getStage() : null;
            String title;
            String summary;
            if (stage == APScanUtil.ScanStage.Preparing || stage == APScanUtil.ScanStage.Scanning) {
                Tracer.debug(TAG, "Preparing or Scanning...");
                showScanning();
                // The bar moves only while percent is below max; for example, percent 100 with max
                // 100 leaves the bar where it was.
                if (mScanStageData.getPercent() < mScanStageData.getMaxPercent()) {
                    mProgressBar.setMax(mScanStageData.getMaxPercent());
                    mProgressBar.setProgress(mScanStageData.getPercent());
                }
                if (stage == APScanUtil.ScanStage.Preparing) {
                    title = activity.getString(R.string.ap_scan_preparing);
                } else {
                    String appName = mScanStageData.getAppName();
                    title = String.format(
                            activity.getString(R.string.ap_scan_reminder_title_in_main),
                            appName);
                }
                mScanTitle.setText(title);
                // The summary is filled with the current item number and rendered as HTML.
                int current1 = mScanStageData.getCurrent();
                summary = String
                        .format(activity
                                .getString(R.string.ap_scan_reminder_summary_in_main),
                                current1);
                mScanSummary.setText(Html.fromHtml(summary));
            } else {
                Tracer.debug(TAG, "finished...");
                showNormal();
            }
        }
    };


    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Sets the feature string and layout that the base FeatureFragment uses.
        mAttrFeature = context.getString(R.string.feature_aa);
        mAttrLayout = R.layout.ap_scan_entry_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mScanningPanel = view.findViewById(R.id.scanning_panel);
        mCancelBtn = mScanningPanel.findViewById(R.id.cancel_button);
        mNormalPanel = view.findViewById(R.id.normal_panel);

        normalline = view.findViewById(R.id.normalline);
        scanninglline = view.findViewById(R.id.scanninglline);

        mRemindTextView = mNormalPanel.findViewById(R.id.reminder);
        img_reminder = mNormalPanel.findViewById(R.id.img_reminder);
        mScanTitle = mScanningPanel.findViewById(R.id.progress_title);
        mScanSummary = mScanningPanel.findViewById(R.id.scan_summary);
        mProgressBar = mScanningPanel.findViewById(R.id.scan_app_progress_bar);
        mScanStageMonitor = AppPrivacyManager.getInstance(getActivity())
                .getScanStageMonitor();
        mScanStageProgressListener = new ScanStageProgressListener();
        // The first panel is chosen straight from the monitor's progress, before any refresh has
        // run.
        if (!isAPEnable(getActivity().getApplicationContext())) {
            showDisable();
        } else {
            APScanUtil.ScanProgress progress = mScanStageMonitor.getProgress();
            APScanUtil.ScanStage stage = progress != null ? progress.getStage() : null;
            if (stage == APScanUtil.ScanStage.Preparing || stage == APScanUtil.ScanStage.Scanning) {
                showScanning();
            } else {
                showNormal();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity().getApplicationContext();
        // The reminder is updated right away from the stored count. The listeners registered next
        // are removed again in onPause.
        updateReminder(context, AppPrivacyManager.getInstance(context).getRiskyAppCount());
        AppPrivacyManager.getInstance(getActivity()).registerListener(this);
        mScanStageMonitor.addListener(mScanStageProgressListener);
        updateFragment(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScanStageMonitor.removeListener(mScanStageProgressListener);
        AppPrivacyManager.getInstance(getActivity()).unregisterListener(this);
        // Also drops the cloud-scan listener with id 1 that onClick registers when it starts a
        // manual scan.
        CloudScanManager.getInstance(getActivity()).unregisterListener(1, this);
    }

    private boolean isAPEnable(Context context) {
        return AppPrivacyManager.isAvailable(context);
    }

    /**
     * When the feature is unavailable, the click only launches the disabled action. With initial
     * scan state 2 the base click handling runs. Otherwise a full scan starts only if the last
     * drawn stage is Finished. In every case except the unavailable and detached ones, the menu
     * event is reported.
     */
    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!isAPEnable(activity)) {
            startActivity(mAttrDisabledAction);
            return;
        }
        if (AppPrivacyManager.getInstance(activity).getInitialScanState() == 2) {
            super.onClick(v);
        } else if (mScanStageData != null && mScanStageData.getStage() ==
                APScanUtil.ScanStage.Finished) {
            Tracer.debug(TAG, "finished, so start manual scan!");
            AppPrivacyManager.getInstance(activity).startFullScan();
            CloudScanManager.getInstance(activity).registerListener(1, this);
        }
        reportEventDataExposureReport(activity.getApplicationContext());
    }

    /**
     * The label follows from state and count: state 0 gives Gray whatever the count, state 1 with
     * 3 risky apps gives Red, and a nonzero state with zero risky apps gives Green.
     */
    private void reportEventDataExposureReport(Context context) {
        ReportSession rSession = new ReportSessionImpl(getActivity()
                .getApplicationContext());
        if (!rSession.isEnabled()) {
            return;
        }

        String label;
        int count = AppPrivacyManager.getInstance(context)
                .getRiskyAppCount();
        int state = AppPrivacyManager.getInstance(context)
                .getInitialScanState();
        if (state == 0) {
            label = "Gray";
        } else if (count > 0) {
            label = "Red";
        } else {
            label = "Green";
        }
        Report report = ReportFactory.createReport("event");
        report.putField("event", "privacy_menu_data_exposure");
        report.putField("category", "Data Exposure");
        report.putField("action", "Menu - Privacy");
        report.putField("feature", "Privacy");

        report.putField("screen", "Privacy - Main Screen");

        report.putField("interactive", "true");
        report.putField("userInitiated", "true");

        // add parameter for data exposure status. values it can take Gray,
        // Green, or Red
        report.putField("Event.Label.1", label);

        // send the report
        rSession.send(report);
        Tracer.debug("REPORT", "reportEventDataExposureReport " + label);
    }

    /**
     * Called each time the scanning panel is shown, so the cancel button always holds a listener
     * that asks the manager to cancel the scan.
     */
    private void setCancelClickListener() {
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppPrivacyManager.getInstance(getActivity())
                        .cancelScan();
            }
        });
    }

    /**
     * This method and the next two only toggle the two panels and their divider lines. The
     * disabled layout also sets the entry background.
     */
    private void showScanning() {
        Tracer.debug("ReviewAppsEntry", "showScanning() ");
        initBackground();
        normalline.setVisibility(View.GONE);
        scanninglline.setVisibility(View.VISIBLE);
        mNormalPanel.setVisibility(View.GONE);
        mScanningPanel.setVisibility(View.VISIBLE);
        setCancelClickListener();
    }

    private void showNormal() {
        Tracer.debug("ReviewAppsEntry", "showNormal() ");
        initBackground();
        normalline.setVisibility(View.VISIBLE);
        scanninglline.setVisibility(View.INVISIBLE);
        mScanningPanel.setVisibility(View.INVISIBLE);
        mNormalPanel.setVisibility(View.VISIBLE);
    }

    private void showDisable() {
        Tracer.debug("ReviewAppsEntry", "showDisable() ");
        setBackgroundResource(R.drawable.bg_entry);
        normalline.setVisibility(View.VISIBLE);
        scanninglline.setVisibility(View.INVISIBLE);
        mScanningPanel.setVisibility(View.INVISIBLE);
        mNormalPanel.setVisibility(View.VISIBLE);
    }

    private void initBackground() {
    }

    /**
     * The progress value is ignored; each event schedules a delayed refresh, and the refresh reads
     * the monitor itself.
     */
    private class ScanStageProgressListener implements APScanUtil.ProgressListener {

        @Override
        public void onProgress(APScanUtil.ScanProgress newProgress) {
            mRefresher.refreshDelayed(PROGRESS_BAR_REFRESH_INTERVAL);
        }
    }

    /**
     * Events without bit 2 in the mask are ignored. Otherwise the tile refresh is queued, and the
     * reminder is recounted on the UI thread.
     */
    @Override
    public void onAPStatusChanged(final int statusMask) {
        if ((statusMask & 2) == 0) {
            return;
        }
        updateFragment(false);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                if ((statusMask & 6) != 0) {
                    /* refresh the reminder with the risky app count */
                    int notableCount = AppPrivacyManager.getInstance(activity).getRiskyAppCount();
                    updateReminder(activity, notableCount);
                }
            }
        });

    }

    @Override
    public void onAppPrivacyKept(List<String> pns) {
    }

    @Override
    public void onAppPrivacyRemoved(List<String> pns) {
    }

    @Override
    public void onReputationReceived(AppReputation result, int language, int errorCode) {
    }

    /**
     * The cloud scan may report from another thread, so the check runs on the UI thread.
     * takeAction is skipped when the fragment is not visible or the error code has bit 0x20 set.
     */
    @Override
    public void onFinish(final int errorCode, CloudScanResult result) {
        Tracer.debug(TAG, "cloud scan onFinish...");
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) {
                    return;
                }
                if ((errorCode & 0x20) == 0) {
                    takeAction();
                }
            }
        };

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(command);
        }
    }

    /**
     * Initial scan state 0 shows the never-scanned message. A positive count shows the plural
     * message with that count, such as 3 for three apps. State 2 with no risky apps shows the none
     * message, and any other state falls back to the never-scanned message.
     */
    private void updateReminder(Context context, int notableCount) {
        int scanState = AppPrivacyManager.getInstance(context).getInitialScanState();
        int colorResId = R.color.text_gray;
        String message = null;
        int count = notableCount;
        int image=0;
        int arrow=0;
        if (scanState == 0) {
            message = getString(R.string.ap_module_message_never);
        } else if (count > 0) {
            message = getResources().getQuantityString(R.plurals.ap_module_message_post, notableCount, notableCount);
            image = R.drawable.ic_orangealert;
            arrow = R.drawable.ic_right_arrow;
        }else if( scanState == 2) {
            message = getString(R.string.ap_module_message_none);
            image = R.drawable.ic_safe;
        }else{
            message = getString(R.string.ap_module_message_never);
            image = 0;
        }
        if (message != null) {
            // Two trailing spaces are appended to the message. The image resource is set, but the
            // image view stays hidden in both branches.
            mRemindTextView.setText(message + "  ");
            mRemindTextView.setTextColor(getResources().getColor(colorResId));
            img_reminder.setImageResource(image);
            img_reminder.setVisibility(View.GONE);
            mRemindTextView.setVisibility(View.VISIBLE);
        } else {
            img_reminder.setVisibility(View.GONE);
            mRemindTextView.setVisibility(View.GONE);
        }
    }

}
