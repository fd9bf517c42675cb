/*
 * Shows the state of virus-definition updates in a fragment and lets the user start a manual
 * update or cancel a running one. It gets an update manager from the SDK and listens to its task
 * events. Each event records the task's status and schedules progressRunnable, which redraws the
 * title, status text, progress bar and cancel button through refreshViews. Whether progress is
 * shown depends on showProgress and forceShowUpdate. forceShowUpdate is kept in ConfigStore under
 * "APP" so it survives pause and resume. The listener is added once in onResume and removed in
 * onDestroy, and onPause stops any pending progress refresh.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.mcs.McsUpdate.Result;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr.Status;
import com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateCallback;
import com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateRequest;
import com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateStatusListener;
import com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateTask;
import com.zenrivio.vsm.sdk.SdkManager;
import com.ixsarix.utils.DateFormatUtils;

public class VsmUpdate extends FeatureFragment {
    /**
     * Text for the status line, set by retrieveProgressInfo; while it is null, refreshViews leaves
     * the status view unchanged.
     */
    private String statusText = null;
    private TextView titleView = null;
    private TextView summaryView = null;
    private TextView statusView = null;
    private ProgressBar progressBar = null;
    private ImageButton cancelButton = null;
    private LinearLayout progressLayout = null;
    private TextView sdbVersionView = null;
    private TextView lastUpdateDateView = null;
    private TextView lastCheckDateView = null;
    /**
     * Fraction of the whole update, from 0 to 1, set by retrieveProgressInfo and scaled to the
     * progress bar's maximum in refreshViews.
     */
    private float progress = 0;
    private boolean showProgress = false;
    /**
     * When true, isInitialUpdate treats every task as one whose progress should be shown, so a
     * manual update started from takeAction is followed like an initial one.
     */
    private boolean forceShowUpdate = false;
    /**
     * Time the last followed task finished; Long.MIN_VALUE keeps the one-second check in
     * progressRunnable false until a task has finished.
     */
    private long lastUpdateTime = Long.MIN_VALUE;
    private McsUpdateMgr updateMgr = null;
    /**
     * Keeps onResume from adding the same listener again on each resume; onDestroy clears it.
     */
    private boolean listenerRegistered = false;

    /**
     * Runs on TaskRunner and refreshes the views; it is rescheduled by listener events, takeAction
     * and the cancel button.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The fragment may be detached by the time a delayed post runs, and the views need the
            // activity.
            if (VsmUpdate.this.getActivity() == null) return;
            if (updateMgr != null) {
                // Progress stays visible only while the manager still reports a current task.
                showProgress = updateMgr.getCurrentTask() != null;
            }
            if (!showProgress) {
                Logger.d("VsmUpdate", "no more updates for progress");
                // If a task finished less than a second ago, progress stays on and this runnable
                // runs again 2000 ms later. On that run the finish time is more than a second old,
                // so progress is hidden and the final result stays on screen until then.
                if (lastUpdateTime > System.currentTimeMillis() - 1000) {
                    Logger.d("VsmUpdate", "show for another 5 seconds");
                    showProgress = true;
                    TaskRunner.postDelayed(progressRunnable, 2000);
                }
                refreshUpdateInfo();
            }
            VsmUpdate.this.refreshViews();
        }
    };
    private Status status = Status.Ready;
    private boolean updated = false;
    /**
     * Reacts to task events on the update manager, but only tasks that pass isInitialUpdate change
     * the progress display.
     */
    private UpdateStatusListener updateListener = new UpdateStatusListener() {

        @Override
        public void onStatusChanged(McsUpdate.Status status) {
        }

        @Override
        public void onStarted(UpdateTask task) {
            if (isInitialUpdate(task)) {
                VsmUpdate.this.status = task.getStatus();
                updated = task.isRunning();
                // A delay of 0 redraws right away with the new status.
                scheduleProgressUpdate(0);
            }
        }

        @Override
        public void onFinished(UpdateTask task, Result result) {
            if (isInitialUpdate(task)) {
                VsmUpdate.this.status = task.getStatus();
                updated = task.isRunning();
                // Stored so progressRunnable can keep the result visible briefly after the task
                // ends.
                lastUpdateTime = System.currentTimeMillis();
                scheduleProgressUpdate(200);
            } else { 
                // For tasks that are not followed, only the version and date fields are refreshed,
                // posted to TaskRunner instead of being updated from this callback directly.
                updated = task.isRunning();
                TaskRunner.post(new Runnable() {
                  @Override
                  public void run() {
                    refreshUpdateInfo();
                  }
                });
            }
                // After any finished task the persisted flag is cleared, so the next task is only
                // followed if it is an initial update or the user starts one.
                forceShowUpdate = false;
                ConfigStore.getInstance(getActivity()).setValue("APP", "forceShowUpdate", 
                                String.valueOf(forceShowUpdate));
        }

        @Override
        public void onCanceled(UpdateTask task) {
            if (isInitialUpdate(task)) {
                updated = task.isRunning();
                status = task.getStatus();
                scheduleProgressUpdate(0);
            }
        }
    };

    /**
     * True when forceShowUpdate is set, or when the request is an UpdateUtils.Request whose type
     * is "UpdateInitial". A request of any other class has type "unknown" and is not followed
     * unless the flag is set.
     */
    private boolean isInitialUpdate(UpdateTask task) {
        boolean isInitialUpdate = forceShowUpdate;
        UpdateRequest request = task.getRequest();
        if (request != null) {
            String type = "unknown";
            if (request instanceof UpdateUtils.Request) {
                type = ((UpdateUtils.Request) request).type;
            }
            if ("UpdateInitial".equals(type)) {
                isInitialUpdate = true;
            }
        }
        return isInitialUpdate;
    }

    /**
     * Maps the manager status to a status string and a progress fraction. Connecting is 0.05,
     * Installing and Canceling are 0.75, and all end states are 1.0. Downloading spans 0.25 to
     * 0.75, so a download progress of 0.5 gives 0.25 + 0.5 * 0.5 = 0.5. For end states, updated
     * picks between the plain text and the text that names the manager's version.
     */
    private void retrieveProgressInfo(Status status) {

        if (Logger.isLoggable("VsmUpdate", Log.DEBUG)) {
            Logger.d("VsmUpdate", "retrieveProgressInfo status is " + status);
            Logger.d("VsmUpdate", "retrieveProgressInfo mUpdated is " + updated);
        }

        if (status == Status.Ready) {
            this.statusText = getString(R.string.vsm_str_update_status_connecting);
            this.progress = 0;
        } else if (status == Status.Connecting) {
            this.statusText = getString(R.string.vsm_str_update_status_connecting);
            this.progress = 0.05f;
        } else if (status == Status.Downloading) {
            this.statusText = getString(R.string.vsm_str_update_status_downloading);
            this.progress = 0.25f + UpdateUtils.getDownloadProgress(getActivity()) * 0.5f;
        } else if (status == Status.Installing) {
            this.statusText = getString(R.string.vsm_str_update_status_installing);
            this.progress = 0.75f;
        } else if (status == Status.Canceling) {
            this.statusText = getString(R.string.vsm_str_update_status_canceling);
            this.progress = 0.75f;
        } else if (status == Status.Canceled) {
            if (!updated) {
                this.statusText = getString(R.string.vsm_str_update_result_canceled);
            } else {
                String version = updateMgr.getVersion();
                this.statusText = getString(R.string.vsm_str_update_result_canceled_new,
                        version);
            }
            this.progress = 1.0f;
        } else if (status == Status.Failed) {
            if (!updated) {
                this.statusText = getString(R.string.vsm_str_update_result_failed);
            } else {
                String version = updateMgr.getVersion();
                this.statusText = getString(R.string.vsm_str_update_result_failed_new, version);
            }
            this.progress = 1.0f;
        } else if (status == Status.Succeeded) {
            String version = updateMgr.getVersion();
            // Succeeded with updated false means no new package was found; otherwise the version
            // is appended to the result text.
            if (!updated) {
                this.statusText = getString(R.string.vsm_str_update_result_no_new_package);
            } else {
                this.statusText = getString(R.string.vsm_str_update_result_new_package)
                        + version;
            }
            this.progress = 1.0f;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The parent inflates the layout chosen in onInitializeAttributes; the views below are
        // looked up in it.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        this.titleView = v.findViewById(R.id.title);
        this.summaryView = v.findViewById(R.id.summary);
        this.statusView = v.findViewById(R.id.status);
        this.progressBar = v.findViewById(R.id.progress_bar);
        this.cancelButton = v.findViewById(R.id.cancel_button);
        this.progressLayout = v.findViewById(R.id.progress_layout);
        this.sdbVersionView = v.findViewById(R.id.id_update_sdb_ver);
        this.lastUpdateDateView = v.findViewById(R.id.id_update_last_update_date);
        this.lastCheckDateView = v.findViewById(R.id.id_update_last_check_date);

        this.summaryView.setText(
         getActivity().getResources().getString(R.string.vsm_str_virus_definition_summary));
        // Starts with only the summary visible; refreshViews shows the progress views once an
        // update is followed.
        summaryView.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Logger.d("VsmUpdate", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        this.setBackgroundResource(R.drawable.bg_entry, 1);

        Context context = getActivity().getApplicationContext();
        SdkManager sdk = SdkManager.getInstance(context);
        // The manager may be unavailable; later code checks for null before using it.
        this.updateMgr = (McsUpdateMgr) sdk.getService("sdk:McsUpdateMgr");

        if (null != this.updateMgr) {
            refreshUpdateInfo();
        }
    }

    /**
     * Fills the version and date fields. The view checks matter because progressRunnable and the
     * listener can call this when the views have not been set.
     */
    private void refreshUpdateInfo() {
        if (null != this.sdbVersionView) {
           String version = this.updateMgr.getVersion();
           this.sdbVersionView.setText(version);
        }

        if (null != this.lastUpdateDateView) {
            bindDateText(this.lastUpdateDateView, "LastUpdateDate");
        }

        if (null != this.lastCheckDateView) {
           bindDateText(this.lastCheckDateView, "LastCheckDate");
        }
    }

    /**
     * Reads a timestamp in milliseconds stored under "UPDATE" and shows it as a date, or the
     * "never updated" text when nothing is stored. Returns without change if the fragment is
     * detached.
     */
    private void bindDateText(TextView view, String key){
        String date = null;
        Context context = getActivity();
        if(context ==null)
        	return;
        	
        date = ConfigStore.getInstance(context.getApplicationContext()).getValue(
                                  "UPDATE", key);

        // this timestamp is the stored default and means no update has happened yet
        if (date == null || date.equals("1318818380000")) {
           view.setText(context.getResources().getString(R.string.vsm_str_update_never_update));
         } else {
           // A stored value that is not a decimal number would make Long.valueOf throw here.
           view.setText(DateFormatUtils.formatDate(context, Long.valueOf(date).longValue()));
         }
    }

    @Override
    public void onLicenseChanged() {
        super.onLicenseChanged();
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrLayout = R.layout.update_progress_fragment;
        mAttrDisabledIcon = R.drawable.vsm_mss_update_disabled;
    }

    @Override
    public void onResume() {

        Logger.d("VsmUpdate", "onResume");

        super.onResume();
        // Restores the flag saved by takeAction or cleared by the listener, so a manual update
        // started before a pause is still followed.
        this.forceShowUpdate = ConfigStore.getInstance(getActivity()).getBoolean(
                "APP", "forceShowUpdate", false);
        if (null != updateMgr) {
            UpdateTask task = updateMgr.getCurrentTask();
            if (task != null) {
                // A running task that is not followed leaves showProgress as it is; onPause has
                // already set it to false.
                if (isInitialUpdate(task)) {
                    showProgress = true;
                }
            } else {
                // With no running task there is nothing to follow, so the persisted flag is
                // cleared as well.
                forceShowUpdate = false;
                showProgress = false;
                ConfigStore.getInstance(getActivity()).setValue(
                        "APP", "forceShowUpdate", String.valueOf(
                        forceShowUpdate));
            }
            if (showProgress) {
                // Reads the current status so the first redraw after resume does not show a stale
                // state.
                status = UpdateUtils.getUpdateStatus(getActivity());
            }
        }
        refreshViews();
        if (!listenerRegistered && updateMgr != null) {
            updateMgr.addListener(updateListener);
            listenerRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateMgr != null) {
            updateMgr.removeListener(updateListener);
            listenerRegistered = false;
        }
    }

    @Override
    public void onPause() {

        Logger.d("VsmUpdate", "onPause");

        // Stops pending refreshes while the fragment is not visible; onResume and later events
        // start them again.
        TaskRunner.remove(progressRunnable);
        showProgress = false;
        refreshViews();
        super.onPause();
    }

    /**
     * Removing first keeps only one pending run, so frequent events do not stack redraws.
     */
    private void scheduleProgressUpdate(int interval) {
        TaskRunner.remove(progressRunnable);
        TaskRunner.postDelayed(progressRunnable, interval);
    }

    private void refreshViews() {
        // Ready and the three end states show the "update now" title; every other status shows
        // that an update is in progress.
        if (Status.Ready == status || Status.Canceled == status
                || Status.Failed == status || Status.Succeeded == status) {
            this.titleView.setText(R.string.vsm_str_menu_item_update_now);
        } else {
            this.titleView.setText(R.string.vsm_str_updating);
        }

        if (showProgress) {
            retrieveProgressInfo(status);

            if (null != this.statusText) {
                this.statusView.setText(this.statusText);
                this.statusView.setVisibility(View.VISIBLE);
            }

            // With a bar maximum of 100 and a progress of 0.05, the bar shows 5.
            this.progressBar.setProgress((int) (progress * progressBar.getMax()));
            this.progressBar.setVisibility(View.VISIBLE);

            // Cancel is offered only while connecting or downloading; in other states the button
            // is invisible but still takes up space in the layout.
            if (Status.Connecting == status || Status.Downloading == status) {
                this.cancelButton.setVisibility(View.VISIBLE);
                this.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The status is checked again on click because it can change between the
                        // redraw and the tap.
                        if (Status.Connecting == status
                                || Status.Downloading == status) {
                            if (updateMgr != null) {
                                // Responds to the manager with true and a callback that returns
                                // the decision it is given, then reads the new status and redraws
                                // at once.
                                updateMgr.respond(new UpdateCallback() {

                                    @Override
                                    public boolean onDecision(UpdateTask task, boolean continue_) {
                                        return continue_;
                                    }

                                }, true);
                                status = UpdateUtils.getUpdateStatus(getActivity());
                                scheduleProgressUpdate(0);
                            }
                        } else {
                            if (Logger.isLoggable("VsmUpdate", Log.DEBUG)) {
                                Logger.d("VsmUpdate", "ignore cancel action mStatus: "
                                        + String.valueOf(status));
                            }
                            return;
                        }
                    }
                });
            } else
            {
                this.cancelButton.setVisibility(View.INVISIBLE);
            }

            this.progressLayout.setVisibility(View.VISIBLE);
        } else {
            this.statusView.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.GONE);
            this.cancelButton.setVisibility(View.GONE);
            this.progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the user picks the update entry: it starts a manual update if none is running,
     * otherwise it just refreshes progress, and it always returns true.
     */
    @Override
    public boolean takeAction() {

        boolean ret = true;
        Activity activity = getActivity();
        if (activity != null) {
            SdkManager sdk = SdkManager.getInstance(activity.getApplicationContext());
            // The manager is fetched again here, so the action works even if it was not available
            // in onActivityCreated.
            updateMgr = (McsUpdateMgr) sdk.getService("sdk:McsUpdateMgr");
            if (null != updateMgr) {
                // if no update task, start one
                if (updateMgr.getCurrentTask() == null) {
                    startManualUpdate();
                } else {
                    scheduleProgressUpdate(0);
                }
                status = UpdateUtils.getUpdateStatus(activity);
                // Checked after starting, since only an existing task can be followed. Persisting
                // the flag makes a manual task pass isInitialUpdate in the listener and after a
                // resume.
                if (updateMgr.getCurrentTask() != null) {
                    showProgress = true;
                    forceShowUpdate = true;
                    ConfigStore.getInstance(getActivity()).setValue(
                                    "APP", "forceShowUpdate", String.valueOf(
                                    forceShowUpdate));
                }
                refreshViews();
            }
        }
        
        checkReportEvent();
        return ret;
    }

    /**
     * Schedules a refresh first, then sends a request typed "UpdateManual" built from the
     * ConfigStore server, product and language values. That type is not "UpdateInitial", so its
     * progress is shown only through forceShowUpdate.
     */
    private void startManualUpdate() {
        scheduleProgressUpdate(0);
        ConfigStore configStore = ConfigStore.getInstance(getActivity().getApplicationContext());
        UpdateUtils.Request request = new UpdateUtils.Request("UpdateManual", 2,
                configStore.getServerUrl(), configStore.getProductId(),
                configStore.getProductVersion(), configStore.getLanguage(),
                null);
        updateMgr.startUpdate(request, null);
    }

}
