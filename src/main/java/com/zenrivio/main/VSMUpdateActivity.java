/*
 * Shows the installed signature version, the last update and last check dates, and a progress
 * panel for updates that McsUpdateMgr runs. A tap on the progress layout starts a manual update,
 * or reveals the one already running. Listener callbacks from the manager record the task status
 * and post progressRunnable through TaskRunner, and that runnable redraws the panel. The
 * forceShowUpdate flag is saved in ConfigStore under "APP", so a panel the user opened is shown
 * again after the activity resumes. onResume registers the listener, and onPause cancels pending
 * refreshes and hides the panel.
 */
package com.zenrivio.main;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.mcs.McsUpdate.Result;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr.Status;
import com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateCallback;
import com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateRequest;
import com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateTask;
import com.zenrivio.vsm.sdk.SdkManager;
import com.ixsarix.utils.DateFormatUtils;

public class VSMUpdateActivity extends BaseActivity implements OnClickListener,
		LicenseListener {

	/**
	 * Last message chosen by retrieveProgressInfo; refreshProgressViews copies it to statusView
	 * only when it is not null.
	 */
	private String statusText = null;
	private TextView titleView = null;
	private TextView summaryView = null;
	private TextView statusView = null;
	private ProgressBar progressBar = null;
	private ImageButton cancelButton = null;

	private TextView sdbVersionView = null;
	private TextView lastUpdateDateView = null;
	private TextView lastCheckDateView = null;
	
	RelativeLayout progressBarLayout = null;
	
	/**
	 * Fraction from 0.0 to 1.0 set by retrieveProgressInfo, then scaled to the progress bar's
	 * maximum.
	 */
	private float progress = 0.0f;
	/**
	 * While true, refreshProgressViews shows the status text, bar and panel; while false, it hides
	 * them.
	 */
	private boolean progressShown = false;
	/**
	 * True once the user opened the panel for a running task, making isInitialUpdate accept any
	 * task; cleared when a task finishes or none is running on resume.
	 */
	private boolean forceShowUpdate = false;
	/**
	 * Time of the last finish for a shown task, used by progressRunnable to keep the final result
	 * visible briefly.
	 */
	private long finishTime = 0L;

	private LinearLayout progressLayout;
	
	TextView progressTitleView = null;
	
	/**
	 * Redraws the panel; each caller removes any pending copy before posting it, so only one is
	 * queued at a time.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// With no manager, progressShown keeps its previous value.
			if (null != updateMgr) {
				progressShown = (null == updateMgr
						.getCurrentTask()) ? false : true;
			}
			if (!progressShown) {
				Logger.debug("VsmUpdate", "no more updates for progress");
				// A finish under 1000 ms ago keeps the panel up and reruns after 2000 ms; by then
				// the check fails and the panel closes.
				if ((System.currentTimeMillis() - finishTime) < 1000) {
					Logger.debug("VsmUpdate", "show for another 5 seconds");
					progressShown = true;
					TaskRunner.postDelayed(progressRunnable, 2000);
				}
				// Reloads version and dates once no task is running, so they reflect the finished
				// update.
				updateVersionInfo();
			}

			refreshProgressViews();
		}
	};

	private McsUpdateMgr updateMgr = null;
	/**
	 * Status of the last shown task, or the status read from UpdateUtils on resume or click;
	 * drives both the text and the cancel button.
	 */
	private McsUpdateMgr.Status status = McsUpdateMgr.Status.Ready;
	/**
	 * Whether the task reported itself running; retrieveProgressInfo uses it to choose between the
	 * "new package" and "nothing new" messages.
	 */
	private boolean updated = false;
	/**
	 * Keeps onResume from adding the same listener again on each resume; onDestroy clears it.
	 */
	private boolean listenerRegistered = false;

	/**
	 * Only tasks accepted by isInitialUpdate update the panel; other tasks only refresh the
	 * version info when they finish.
	 */
	private McsUpdateMgr.UpdateStatusListener updateListener = new McsUpdateMgr.UpdateStatusListener() {
		@Override
		public void onStatusChanged(McsUpdate.Status status) {
			// Currently nothing to do
		}

		@Override
		public void onStarted(UpdateTask task) {
			if (isInitialUpdate(task)) {
				status = task.getStatus();
				updated = task.isRunning();

				postProgressRefresh(0);
			}
		}

		@Override
		public void onFinished(UpdateTask task, Result result) {
			if (isInitialUpdate(task)) {
				status = task.getStatus();
				updated = task.isRunning();
				// Read by progressRunnable's 1000 ms grace check.
				finishTime = System.currentTimeMillis();

				// Close the progress update after 200ms, cause we need to
				// update the info. (End results)
				postProgressRefresh(200);
			} else {
				// Status is left untouched, so a panel that is not showing keeps its earlier
				// state.
				updated = task.isRunning();
				// Refresh UI data
				TaskRunner.post(new Runnable() {
					@Override
					public void run() {
						updateVersionInfo();
					}
				});
			}
			// Any finish clears the forced display, both in memory and in ConfigStore, so a later
			// resume does not show an old task.
			forceShowUpdate = false;
			ConfigStore.getInstance(VSMUpdateActivity.this).setValue(
					"APP", "forceShowUpdate", String.valueOf(forceShowUpdate));
		}

		@Override
		public void onCanceled(UpdateTask task) {
			if (isInitialUpdate(task)) {
				updated = task.isRunning();
				status = task.getStatus();

				postProgressRefresh(0);
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vsmupdate);

		titleView = findViewById(R.id.title);
		summaryView = findViewById(R.id.summary);
		statusView = findViewById(R.id.status);
		progressBar = findViewById(R.id.progress_bar);
		cancelButton = findViewById(R.id.cancel_button);

		progressLayout = findViewById(R.id.progress_layout);
		
		sdbVersionView = findViewById(R.id.id_update_sdb_ver);
		lastUpdateDateView = findViewById(R.id.id_update_last_update_date);
		lastCheckDateView = findViewById(R.id.id_update_last_check_date);
		
		progressBarLayout = findViewById(R.id.progress_bar_layout);
		progressTitleView = findViewById(R.id.title_progress);

		// Taps reach onClick below; the other views start hidden until a task is shown.
		progressBarLayout.setOnClickListener(this);
				
		summaryView.setVisibility(View.GONE);
		statusView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);

		loadUpdateMgr();
	}

	private void retrieveProgressInfo(Status status) {
		if (Logger.isLoggable("VsmUpdate", 3)) {
			Logger.debug("VsmUpdate", "retrieveProgressInfo status is " + status);
			Logger.debug("VsmUpdate", "retrieveProgressInfo mUpdated is " + updated);
		}

		if (status == Status.Ready) {
			statusText = getString(R.string.vsm_str_update_status_connecting);
			progress = 0.0f;
		} else if (status == Status.Connecting) {
			statusText = getString(R.string.vsm_str_update_status_connecting);
			progress = 0.05f;
		} else if (status == Status.Downloading) {
			statusText = getString(R.string.vsm_str_update_status_downloading);
			// Maps the download fraction onto 0.25 to 0.75; a fraction of 0.5 gives 0.5, and 0
			// gives 0.25.
			progress = UpdateUtils.getDownloadProgress(this) * 0.5f + 0.25f;
		} else if (status == Status.Installing) {
			statusText = getString(R.string.vsm_str_update_status_installing);
			progress = 0.75f;
		} else if (status == Status.Canceling) {
			statusText = getString(R.string.vsm_str_update_status_canceling);
			progress = 0.75f;
		} else if (status == Status.Canceled) {
			// Canceled, Failed and Succeeded all set progress to 1.0, and the message depends on
			// updated; only the "new" variants include the manager's version.
			if (!updated) {
				// Updated canceled but none new pattern found
				statusText = getString(R.string.vsm_str_update_result_canceled);
			} else {
				String version = updateMgr.getVersion();
				statusText = getString(R.string.vsm_str_update_result_canceled_new, version);
			}
			progress = 1.0f;
		} else if (status == Status.Failed) {

			if (!updated) {
				statusText = getString(R.string.vsm_str_update_result_failed);
			} else {
				String version = updateMgr.getVersion();
				statusText = getString(R.string.vsm_str_update_result_failed_new, version);
			}
			progress = 1.0f;
		} else if (status == Status.Succeeded) {
			String version = updateMgr.getVersion();
			if (!updated) {
				// Nothing new
				statusText = getString(R.string.vsm_str_update_result_no_new_package);
			} else {
				// Has new pattern
				statusText = getString(R.string.vsm_str_update_result_new_package)
						+ version;
			}

			progress = 1.0f;
		}
	}

	/**
	 * True when the user forced the display, or when the request is a UpdateUtils.Request named
	 * "UpdateInitial". Other request types count as "unknown" and never match by name.
	 */
	private boolean isInitialUpdate(UpdateTask task) {
		boolean handled = forceShowUpdate;
		UpdateRequest request = task.getRequest();
		// A request of any other class is compared as "unknown", so it only passes through
		// forceShowUpdate.
		if (null != request && "UpdateInitial"
				.equals(request instanceof UpdateUtils.Request
						? ((UpdateUtils.Request) request).type : "unknown")) {
			handled = true;
		}
		return handled;
	}

	/**
	 * Looks up the manager by its service name; if it is missing, the version views keep their
	 * layout text.
	 */
	public void loadUpdateMgr() {
		Logger.debug("VsmUpdate", "onActivityCreated");
		updateMgr = (McsUpdateMgr) SdkManager.getInstance(this.getApplicationContext())
				.getService("sdk:McsUpdateMgr");
		if (null != updateMgr) {
			updateVersionInfo();
		}
	}

	private void updateVersionInfo() {
		
		if (null != sdbVersionView) {
			sdbVersionView.setText(updateMgr.getVersion());
		}
		
		if (null != lastUpdateDateView) {
			setDateText(lastUpdateDateView, "LastUpdateDate");
		}
		
		if (null != lastCheckDateView) {
			setDateText(lastCheckDateView, "LastCheckDate");
		}
	}
	
	
    /**
     * Reads the timestamp in milliseconds stored under "UPDATE"/item and shows it as a date, or as
     * the never-updated text.
     */
    private void setDateText(final TextView tv, String item) {
        ConfigStore cfgStore = ConfigStore.getInstance(this.getApplicationContext());
        String value = cfgStore.getValue("UPDATE", item);

        // A missing value, or one equal to this exact constant, shows the never-updated text
        // instead of a date.
        if(value == null || value.equals("1318818380000"))
        {
            tv.setText(this.getResources().getString(R.string.vsm_str_update_never_update));
        } else {
            // A stored value that is not a number makes Long.valueOf throw NumberFormatException.
            long ms = Long.valueOf(value);
            tv.setText(DateFormatUtils.formatDate(this, ms));
        }
    }
	
	/**
	 * On a license change, hides the summary through TaskRunner rather than inside the callback.
	 */
	@Override
	public void onLicenseChanged() {
		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				if (null != VSMUpdateActivity.this) {
					summaryView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onResume() {
		Logger.debug("VsmUpdate", "onResume");
		super.onResume();
		// Restores the forced-display flag saved by onClick, so that isInitialUpdate accepts the
		// running manual task again.
		forceShowUpdate = ConfigStore.getInstance(this).getBoolean(
				"APP", "forceShowUpdate", false);
		if (null != updateMgr) {
			UpdateTask task = updateMgr.getCurrentTask();
			if (null != task) {
				if (isInitialUpdate(task)) {
					progressShown = true;
				}
			} else {
				// With no task running, the panel and the saved flag are reset so that nothing old
				// is shown.
				forceShowUpdate = false;
				progressShown = false;
				ConfigStore.getInstance(this).setValue(
						"APP", "forceShowUpdate",
						String.valueOf(forceShowUpdate));
			}
			// Status is only read again when the panel will be shown; otherwise the last value
			// stays.
			if (progressShown) {
				status = UpdateUtils.getUpdateStatus(this);
			}
		}
		refreshProgressViews();
		if (!listenerRegistered && null != updateMgr) {
			updateMgr.addListener(updateListener);
			listenerRegistered = true;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != updateMgr) {
			updateMgr.removeListener(updateListener);
			listenerRegistered = false;
		}
	}

	@Override
	public void onPause() {
		Logger.debug("VsmUpdate", "onPause");
		// Drops any queued refresh so the runnable cannot redraw the panel after it is hidden
		// here.
		TaskRunner.remove(progressRunnable);
		progressShown = false;
		refreshProgressViews();
		super.onPause();
	}

	/**
	 * Removing before posting keeps a single pending refresh, so the newest delay wins.
	 */
	private void postProgressRefresh(int delay) {
		// Make sure there is only one Refresh method running
		TaskRunner.remove(progressRunnable);
		TaskRunner.postDelayed(progressRunnable,
				delay);
	}

	private void refreshProgressViews() {
		
		// The title reads "updating" only for Connecting, Downloading, Installing and Canceling;
		// the final states and Ready show the idle label.
		if(McsUpdateMgr.Status.Ready == status || 
				McsUpdateMgr.Status.Canceled == status ||
				McsUpdateMgr.Status.Failed == status ||
				McsUpdateMgr.Status.Succeeded == status ) {
			//There's no update is running
			progressTitleView.setText(R.string.analytics_security_scan_update_virus_label);
		}
		else {
			progressTitleView.setText(R.string.vsm_str_updating);
		}
		
		if (progressShown) {
			//Retrieve status and progress info
			retrieveProgressInfo(status);

			if (null != statusText) {
				statusView.setText(statusText);
				statusView.setVisibility(View.VISIBLE);
			}
			// Scales the fraction to the bar's range; with a maximum of 100, a progress of 0.75
			// sets 75.
			progressBar.setProgress((int) (progress * progressBar.getMax()));
			progressBar.setVisibility(View.VISIBLE);
			// Cancel can only be used while connecting or downloading; in other shown states it
			// turns INVISIBLE, so the layout keeps its space.
			if (McsUpdateMgr.Status.Connecting == status
					|| McsUpdateMgr.Status.Downloading == status) {
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checks the status again at click time, because status may have changed
						// since the listener was set.
						if (McsUpdateMgr.Status.Connecting == status
								|| McsUpdateMgr.Status.Downloading == status) {
							if (null != updateMgr) {
								// Answers the manager's pending decision with a cancel, and the
								// callback returns the flag it was given.
								updateMgr.respond(new UpdateCallback() {
									@Override
									public boolean onDecision(UpdateTask task, boolean isCancel) {
										return isCancel;
									}
								}, true);

								// Reads the new status at once and redraws, so the canceling state
								// shows without waiting for a listener callback.
								status = UpdateUtils.getUpdateStatus(VSMUpdateActivity.this);
								postProgressRefresh(0);
							}
						} else {
							if (Logger.isLoggable("VsmUpdate", 3)) {
								Logger.debug("VsmUpdate", "ignore cancel action mStatus: " + String.valueOf(status));
							}
						}
					}
				});
			} else {
				cancelButton.setVisibility(View.INVISIBLE);
			}
			progressLayout.setVisibility(View.VISIBLE);

		} else {
			statusView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Refreshes first, then sends a request of type "UpdateManual"; isInitialUpdate rejects that
	 * type, so the panel tracks it only through forceShowUpdate.
	 */
	private void startManualUpdate() {
		postProgressRefresh(0);
		ConfigStore config = ConfigStore.getInstance(this.getApplicationContext());
		UpdateRequest request = new UpdateUtils.Request("UpdateManual",
				2,
				config.getServerUrl(),
				config.getProductId(), config.getProductVersion(),
				config.getLanguage(), null);

		updateMgr.startUpdate(request, null);
	}

	/**
	 * Looks up the manager again on each tap and starts an update only when none is running;
	 * otherwise it just shows the current one.
	 */
	@Override
	public void onClick(View v) {
		if (v == progressBarLayout) {
			updateMgr = (McsUpdateMgr) SdkManager.getInstance(this.getApplicationContext())
					.getService("sdk:McsUpdateMgr");
			if (null != updateMgr) {
				if (null == updateMgr.getCurrentTask()) {
					startManualUpdate();
				} else {
					postProgressRefresh(0);
				}
				status = UpdateUtils.getUpdateStatus(this);
				UpdateTask task = updateMgr.getCurrentTask();
				
				// The forced flag is set and saved only when a task exists after the start call,
				// so a start that creates no task leaves the panel hidden.
				if (null != task) {
					progressShown = true;
					forceShowUpdate = true;
					ConfigStore.getInstance(this).setValue("APP",
							"forceShowUpdate", 
							String.valueOf(forceShowUpdate));
				}
				refreshProgressViews();
			}

		}
		
	}
}
