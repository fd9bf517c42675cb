/*
 * Keeps a non-cancelable progress dialog on screen while the app privacy scan runs, and closes
 * itself with a result code once the scan reaches the finished stage. onCreate shows the dialog,
 * and building that dialog assigns the view fields. onResume takes a snapshot of the monitor's
 * progress, registers this activity as a listener, and then either starts a full scan or redraws.
 * Listener callbacks are posted to a handler as UIUpdater tasks, which store the newest snapshot
 * and ask the Refresher to run checkScanStage, the single place that maps a stage onto the views.
 * onPause unregisters, so callbacks only arrive between resume and pause.
 */
package com.zenrivio.ap.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.ap.managers.APScanUtil.ProgressListener;
import com.zenrivio.ap.managers.APScanUtil.Refresher;
import com.zenrivio.ap.managers.APScanUtil.ScanProgress;
import com.zenrivio.ap.managers.APScanUtil.ScanStage;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.app.AlertDialogCompat.AlertDialogBuilder;
import com.zenrivio.app.BaseActivity;

/**
 * Shows the App Privacy scan progress in a dialog.<br>
 * A full scan is started on first resume when no scan is running.<br>
 */
public class ScanActivity extends BaseActivity implements ActionBarListener,
        ActivityPlugin, ProgressListener {
    public static final String TAG = "ScanActivity";

    public static final String START_ACTION = "mcafee.intent.action.aa.scan";

    /**
     * Only tested for null: a null bundle marks a fresh launch, while a recreated activity gets a
     * non-null one and so never starts a new scan.
     */
    private Bundle mSavedInstanceState;
    /**
     * Set in onPause and cleared on the next resume, so a resume that follows a pause redraws
     * instead of starting another scan.
     */
    private boolean mPaused = false;

    private ProgressBar mProgressBar;
    private TextView mScanPhase;
    private TextView mScanApp;
    private TextView mScanCount;
    private TextView mScanCountTitle;
    /**
     * Latest progress snapshot, written on resume and by UIUpdater and read by checkScanStage;
     * null until the first resume.
     */
    private ScanProgress mScanStageData;

    /**
     * Wraps checkScanStage so every redraw goes through the Refresher; onResume calls it with true
     * and progress updates call it with false.
     */
    private Refresher mRefresher = new Refresher(new Runnable() {
        @Override
        public void run() {
            checkScanStage();
        }
    });

    /**
     * Result codes set before finishing: 0 when the user hides the dialog, 1 when the scan is
     * cancelled, 2 when the scan has finished.
     */
    public static final int ACTIVITY_RESULT_HIDE = 0;
    public static final int ACTIVITY_RESULT_CANCEL = 1;
    public static final int ACTIVITY_RESULT_FINISH = 2;

    public void onAppWillClose() {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested ahead of super.onCreate because window features have to be requested before
        // any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // showDialog builds the dialog through onCreateDialog, which assigns the view fields that
        // checkScanStage later reads.
        showScanProgressDialog();

        mSavedInstanceState = savedInstanceState;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScanStageData = AppPrivacyManager.getInstance(this).getScanStageMonitor().getProgress(); // get current stage
        regScanListener();

        // Example: a fresh launch whose monitor reports Finished starts a scan. After a rotation
        // the bundle is non-null, so the else branch redraws, and if the stage is still Finished,
        // checkScanStage closes the activity with result 2.
        final ScanStage stage = mScanStageData.getStage();
        // if current stage is ScanStage.Finished, then start full scan process
        if (!mPaused && mSavedInstanceState == null
                && stage == ScanStage.Finished) {
            startFullScan();
        } else {
            mPaused = false;
            mRefresher.refresh(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the monitor stops calling this activity
        // while it is in the background.
        mPaused = true;
        unregScanListener();
    }

    private void checkScanStage() {
        // Guards against a redraw that arrives before any snapshot exists.
        if (mScanStageData == null) {
            return;
        }
        final ScanStage stage = mScanStageData.getStage();
        // Finished closes the activity with result 2. Stages other than Finished, Scanning and
        // Preparing leave the views untouched.
        if (stage == ScanStage.Finished) {
            setResult(ACTIVITY_RESULT_FINISH);
            finish();
        } else if (stage == ScanStage.Scanning) {
            // Visibility is only changed when it differs, so repeated scanning updates do not
            // touch it again.
            if (mScanApp.getVisibility() != View.VISIBLE) {
                mScanApp.setVisibility(View.VISIBLE);
            }
            if (mScanCountTitle.getVisibility() != View.VISIBLE) {
                mScanCountTitle.setVisibility(View.VISIBLE);
            }
            if (mScanCount.getVisibility() != View.VISIBLE) {
                mScanCount.setVisibility(View.VISIBLE);
            }
            mScanPhase.setText(R.string.ap_scan_app_sub_title);
            mScanApp.setText(mScanStageData.getAppName());
            // The count follows its title label with a leading space; a current value of 12 is
            // shown as " 12".
            mScanCount.setText(" " + mScanStageData.getCurrent());
            // The max is set before the progress so the bar measures the percentage against the
            // monitor's own maximum.
            mProgressBar.setMax(mScanStageData.getMaxPercent());
            mProgressBar.setProgress(mScanStageData.getPercent());
        } else if (stage == ScanStage.Preparing) {
            // Preparing hides the app name and counter but keeps their space, because INVISIBLE
            // views still take part in layout.
            if (mScanApp.getVisibility() != View.INVISIBLE) {
                mScanApp.setVisibility(View.INVISIBLE);
            }
            if (mScanCountTitle.getVisibility() != View.INVISIBLE) {
                mScanCountTitle.setVisibility(View.INVISIBLE);
            }
            if (mScanCount.getVisibility() != View.INVISIBLE) {
                mScanCount.setVisibility(View.INVISIBLE);
            }
            mScanPhase.setText(R.string.ap_scan_preparing);
            mProgressBar.setMax(mScanStageData.getMaxPercent());
            mProgressBar.setProgress(mScanStageData.getPercent());
        }
    }

    private boolean startFullScan() {
        return AppPrivacyManager.getInstance(this).startFullScan();
    }

    private void unregScanListener() {
        AppPrivacyManager.getInstance(this).getScanStageMonitor().removeListener(this);
    }

    private void regScanListener() {
        AppPrivacyManager.getInstance(this).getScanStageMonitor().addListener(this);
    }

    private void showScanProgressDialog() {
        // Dialog id 1; onCreateDialog ignores the id and always builds the scan dialog.
        showDialog(1);
    }

    /**
     * Mute the back key
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Only the down event of the back key is consumed, so back never closes the activity; the
        // up event and all other keys pass on.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds the scan progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored. The method inflates the layout and assigns the view fields, starting
        // in the preparing state with the name and count hidden.
        final AppPrivacyManager manager = AppPrivacyManager.getInstance(this);
        final View scanView = LayoutInflater.from(this).inflate(
                R.layout.ap_scan_progress, null);

        mProgressBar = scanView
                .findViewById(R.id.scan_app_progress_bar);

        mScanPhase = scanView.findViewById(R.id.scan_app_phase);
        mScanPhase.setText(R.string.ap_scan_preparing);

        mScanApp = scanView.findViewById(R.id.scan_app_name);
        mScanApp.setVisibility(View.INVISIBLE);

        mScanCount = scanView.findViewById(R.id.scan_app_count);
        mScanCount.setVisibility(View.INVISIBLE);

        mScanCountTitle = scanView
                .findViewById(R.id.scan_app_count_title);
        mScanCountTitle.setVisibility(View.INVISIBLE);

        final AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setView(scanView);
        builder.setCancelable(false); // not cancelable
        builder.setTheme(1);
        // swallow the first press of the search key
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Consumes search key events whose repeat count is zero, leaving repeated events
                // to default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0;
            }
        });

        // hide the dialog
        builder.setPositiveButton(R.string.ap_scan_app_hide, 1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hiding closes the dialog and the activity with result 0 without calling
                        // cancelScan.
                        dialog.dismiss();
                        setResult(ACTIVITY_RESULT_HIDE);
                        finish();
                    }
                });

        // The cancel button is only added when the manager's scan mode is not 1; otherwise hiding
        // is the only way out.
        if (manager.getScanMode() != 1) {
            // cancel the scan
            builder.setNegativeButton(R.string.ap_scan_app_cancel,
                    0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Asks the manager to stop the scan before returning result 1.
                            manager.cancelScan();
                            setResult(ACTIVITY_RESULT_CANCEL);
                            dialog.dismiss();
                            finish();
                        }
                    });
        }
        return builder.create();
    }

    @Override
    public void onProgress(ScanProgress data) {
        // The callback may arrive on any thread, so the snapshot is handed to a UIUpdater posted
        // on the TaskRunner handler instead of touching views here.
        UIUpdater updater = new UIUpdater();
        updater.data = data;
        TaskRunner.getHandler().post(updater);
    }

    private class UIUpdater implements Runnable {
        ScanProgress data;

        @Override
        public void run() {
            // A snapshot equal to the stored one is dropped, which avoids a redraw when nothing
            // changed.
            if (mScanStageData != null && mScanStageData.equals(data)) {
                return;
            }
            mScanStageData = data;
            mRefresher.refresh(false);
        }
    }
}
