/*
 * Shows a manual update dialog. On creation it starts an update through the SDK's McsUpdateMgr
 * unless a task is already current, then mirrors that task's status in a text line, a progress bar
 * and one action button. Listener callbacks and button clicks only write mStatus and call
 * postStatusUpdate, which reschedules mRefreshRunnable through TaskRunner; that runnable alone
 * turns mStatus and mHasNewPackage into view state. mStatusListener is attached only between
 * onResume and onPause, while mCompletionListener stays attached from onCreate to onDestroy, so a
 * finish that arrives while paused closes the activity.
 */
package com.zenrivio.vsmandroid;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr.Status;
import com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateStatusListener;
import com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateTask;
import com.zenrivio.vsm.sdk.SdkManager;
import com.ixsarix.utils.DateFormatUtils;

public class UpdateProgress extends com.zenrivio.app.BaseActivity {

	private static final String TAG = "UpdateProgress";
	/**
	 * Looked up from SdkManager in onCreate; every later use dereferences it without a null check.
	 */
	private McsUpdateMgr mUpdateMgr = null;
	
	private com.zenrivio.vsmandroid.base.WakeHelper mWakeHelper = new com.zenrivio.vsmandroid.base.WakeHelper();
	
	private TextView mSdbVersionView = null;
	private TextView mLastUpdateDateView = null;
	private TextView mLastCheckDateView = null;
	private TextView mStatusView = null;
	private ProgressBar mProgressBar = null;
	private Button mNowButton = null;
	private Button mHideButton = null;
	
	/**
	 * Set in onPause and cleared in onResume; mCompletionListener reads it to decide whether a
	 * finished update should close the activity.
	 */
	private boolean mPaused = false;

	/**
	 * Run only through TaskRunner via postStatusUpdate, and removed from TaskRunner in onPause and
	 * onDestroy, so no refresh is left waiting while paused or after destruction.
	 */
	private Runnable mRefreshRunnable = new Runnable() {

		@Override
		public void run() {
			String strStatus;
			int nButtonStringID;
			
			// Installing and Canceling keep this progress with the button disabled
			float fProgress = 0.75F;
			boolean bEnabled = false;
			
			// Ready is shown with the connecting text at zero progress, so the dialog reads as
			// connecting from the first refresh that startManualUpdate posts.
			if (mStatus == Status.Ready) {
				strStatus = getString(R.string.vsm_str_update_status_connecting);
				nButtonStringID = R.string.vsm_str_menu_item_cancel;
				fProgress = 0.0F;
				bEnabled = true;
			}
			else if (mStatus == Status.Connecting) {
				strStatus = getString(R.string.vsm_str_update_status_connecting);
				nButtonStringID = R.string.vsm_str_menu_item_cancel;
				fProgress = 0.05F;
				bEnabled = true;
			}
			else if (mStatus == Status.Downloading) {
				strStatus = getString(R.string.vsm_str_update_status_downloading);
				nButtonStringID = R.string.vsm_str_menu_item_cancel;
				// The download fraction fills the middle half of the bar: if the helper reports
				// 0.5, the result is 0.25 + 0.25 = 0.5, and a range of 0.0 to 1.0 maps to 0.25 to
				// 0.75, which meets the fixed 0.75 used while installing.
				fProgress = 0.25F + UpdateUtils.getDownloadProgress(UpdateProgress.this) * 0.5F;
				bEnabled = true;
			}
			else if (mStatus == Status.Installing) {
				strStatus = getString(R.string.vsm_str_update_status_installing);
				nButtonStringID = R.string.vsm_str_menu_item_cancel;
			}
			else if (mStatus == Status.Canceling) {
				strStatus = getString(R.string.vsm_str_update_status_canceling);
				nButtonStringID = R.string.vsm_str_menu_item_cancel;
			}
			else if (mStatus == Status.Canceled) {
				if (!mHasNewPackage) {
					strStatus = getString(R.string.vsm_str_update_result_canceled);
				}
				else {
					String strVersion = mUpdateMgr.getVersion();
					strStatus = getString(R.string.vsm_str_update_result_canceled_new, strVersion);
				}
				nButtonStringID = R.string.ok_string;
				fProgress = 1.0F;
				bEnabled = true;
				mHideButton.setVisibility(View.GONE);
			}
			else if (mStatus == Status.Failed) {
				if (!mHasNewPackage) {
					strStatus = getString(R.string.vsm_str_update_result_failed);
				}
				else {
					String strVersion = mUpdateMgr.getVersion();
					strStatus = getString(R.string.vsm_str_update_result_failed_new, strVersion);
				}
				nButtonStringID = R.string.ok_string;
				fProgress = 1.0F;
				bEnabled = true;
				mHideButton.setVisibility(View.GONE);
			}
			else if (mStatus == Status.Succeeded) {
				if (!mHasNewPackage) {
					strStatus = getString(R.string.vsm_str_update_result_no_new_package);
				}
				else {
					String strVersion = mUpdateMgr.getVersion();
					// Unlike the canceled and failed branches, the version is appended to the
					// string instead of being passed as a format argument.
					strStatus = getString(R.string.vsm_str_update_result_new_package) + strVersion;
				}
				nButtonStringID = R.string.ok_string;
				fProgress = 1.0F;
				bEnabled = true;
				mHideButton.setVisibility(View.GONE);
			}
			else {
				throw new RuntimeException("I forgot to implement a state here :(");
			}
			
			mStatusView.setText(strStatus);
			// Scales the fraction to the bar's maximum and truncates, so with a maximum of 100,
			// 0.05 becomes 5.
			mProgressBar.setProgress((int) (fProgress * mProgressBar.getMax()));
			mNowButton.setText(nButtonStringID);
			mNowButton.setEnabled(bEnabled);
		}
	};
	
	/**
	 * Written by listener callbacks, the cancel click and onResume; read only by mRefreshRunnable.
	 */
	private Status mStatus = Status.Ready;
	/**
	 * Starts true and is overwritten by every posted status update; it is volatile, so the write
	 * made inside the posted runnable is seen by mRefreshRunnable.
	 */
	private volatile boolean mHasNewPackage = true;
	
	private UpdateStatusListener mStatusListener = new UpdateStatusListener() {

		@Override
		public void onStarted(UpdateTask task) {
			mStatus = task.getStatus();
			postStatusUpdate(0, false);
		}

		@Override
		public void onCanceled(UpdateTask task) {
			mStatus = task.getStatus();
			postStatusUpdate(0, false);
		}

		@Override
		public void onStatusChanged(McsUpdate.Status status) { }

		@Override
		public void onFinished(UpdateTask task, McsUpdate.Result result) {
			mStatus = task.getStatus();
			// Passes task.isRunning() as the new-package flag, and delays the refresh by 200 where
			// the other callbacks use 0.
			boolean hasNewPackage = task.isRunning();
			postStatusUpdate(200, hasNewPackage);
		}
		
	}; // mStatusListener
	
	private UpdateStatusListener mCompletionListener = new UpdateStatusListener() {

		@Override
		public void onFinished(UpdateTask task, McsUpdate.Result result) {
			// Acts only while paused, when mStatusListener is detached; the close is posted
			// through TaskRunner rather than run inside the callback.
			if (mPaused) {
				TaskRunner.post(new Runnable() {
					@Override
					public void run() {
						closeDialog();
					}});
			}
		}

		@Override
		public void onStatusChanged(McsUpdate.Status status) { }

		@Override
		public void onStarted(UpdateTask task) { }

		@Override
		public void onCanceled(UpdateTask task) { }
		
	}; // mCompletionListener
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Released in onDestroy; the argument works out to 300 * 1000 = 300000.
		mWakeHelper.acquire(getApplicationContext(), 300 * 1000);
		SdkManager sdk = SdkManager.getInstance(getApplicationContext());
		mUpdateMgr = (McsUpdateMgr) sdk.get("sdk:McsUpdateMgr");
		setContentView(R.layout.vsm_update);
		initViews();

		// When a task already exists, the dialog attaches to it and only refreshes the view,
		// instead of starting a second update.
		if (mUpdateMgr.getCurrentTask() == null) {
			startManualUpdate();
		}
		else {
			postStatusUpdate(0, false);
		}
		// Stays registered across pause and resume, and is removed only in onDestroy.
		mUpdateMgr.addListener(mCompletionListener);
	}

	private void initViews() {
		mProgressBar = findViewById(R.id.id_update_progress_bar);
		mSdbVersionView = findViewById(R.id.id_update_sdb_ver);
		mLastUpdateDateView = findViewById(R.id.id_update_last_update_date);
		mLastCheckDateView = findViewById(R.id.id_update_last_check_date);
		mStatusView = findViewById(R.id.id_update_status);
		mHideButton = findViewById(R.id.id_update_hide);
		mHideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}});
		mNowButton = findViewById(R.id.id_update_now);
		mNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button cancels while a task is current and closes the dialog otherwise.
				// Disabling it and forcing Canceling at once means a second click cannot cancel
				// again before the manager reports back.
				UpdateTask task = mUpdateMgr.getCurrentTask();
				if (task != null) {
					task.cancel();
					mNowButton.setEnabled(false);
					mStatus = Status.Canceling;
					postStatusUpdate(0, false);
				}
				else {
					closeDialog();
				}
			}});
		refreshInfo();
	}
	
	@Override
	public void onPause() {
		Logger.d(TAG, "onPause");
		mPaused = true;
		// With the status listener detached and any waiting refresh dropped, the views stop
		// changing while paused.
		mUpdateMgr.removeListener(mStatusListener);
		TaskRunner.remove(mRefreshRunnable);
		super.onPause();
	}

	@Override
	public void onResume() {
		Logger.d(TAG, "onResume");
		super.onResume();
		mPaused = false;
		
		// The stored status replaces mStatus, but no refresh is posted here; the views change on
		// the next callback from the re-added listener.
		Status status = UpdateUtils.getUpdateStatus(this);
		mStatus = status;
		if (Logger.isLoggable("UpdateProgress", Log.DEBUG)) {
			Logger.d(TAG, "mStatus = " + mStatus);
		}
		mUpdateMgr.addListener(mStatusListener);
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");
		mUpdateMgr.removeListener(mCompletionListener);
		mWakeHelper.release();
		TaskRunner.remove(mRefreshRunnable);
		super.onDestroy();
	}

	private void closeDialog() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			findViewById(R.id.id_update_dialog_frame).setVisibility(View.GONE);
		}
		finish();
	}
	
	private void startManualUpdate() {
		// Posting first shows the Ready state, the connecting text at zero progress, before the
		// request is built and sent.
		postStatusUpdate(0, false);
		
		ConfigStore configStore = ConfigStore.getInstance(getApplicationContext());
		
		UpdateUtils.UpdateRequest settings = new UpdateUtils.UpdateRequest("UpdateManual", 
				2,
				configStore.getUpdateUrl(),
				configStore.getBackupUpdateUrl(),
				configStore.getProxyHost(),
				configStore.getProxyPort(), 
				null);
		
		mUpdateMgr.update(settings, null);
	}
	
	/**
	 * Coalesces refreshes. Inside TaskRunner it stores the new-package flag, cancels any refresh
	 * still waiting, and schedules one after period. A burst of status changes therefore yields a
	 * single redraw that carries the latest flag.
	 */
	private void postStatusUpdate(final int period, final boolean hasNewPackage) {
		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				mHasNewPackage = hasNewPackage;
				TaskRunner.remove(mRefreshRunnable);
				TaskRunner.postDelayed(mRefreshRunnable, period);
			}});
	}
	
	private void refreshInfo() {
		if (mSdbVersionView != null) {
			mSdbVersionView.setText(mUpdateMgr.getVersion());
		}
		setDateText(mLastUpdateDateView, "LastUpdateDate");
		setDateText(mLastCheckDateView, "LastCheckDate");
	}
	
	private void setDateText(TextView view, String key) {
		ConfigStore cs = ConfigStore.getInstance(getApplicationContext());
		String date = cs.getValue("UPDATE", key);
		// A missing value or this one fixed stored value both show the never-updated text. Any
		// other value must parse as a long, or Long.valueOf throws NumberFormatException.
		if (date == null || date.equals("1318818380000")) {
			view.setText(getResources().getString(R.string.vsm_str_update_never_update));
		}
		else {
			view.setText(DateFormatUtils.formatDateTime(this, Long.valueOf(date)));
		}
	}
	
}
