/*
 * Menu entry for the backup feature. Its title and summary show the initial backup in progress or
 * the plain title, depending on the stored backup status, with an expired subtext when the entry
 * is disabled. onInitializeAttributes fills in the entry's feature, icons, title and target
 * fragment class, and caches the context and settings in static fields shared by all instances.
 * onResume closes a progress dialog service, may switch WiFi on, subscribes to the backup state
 * LiveData and refreshes the entry. onPause unsubscribes, and onDestroy restores the WiFi state.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;

import androidx.lifecycle.Observer;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.network.WifiHelper;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.DateFormatUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * BackupMainEntryFragment shows two states:
 * 1. Initial backup in progress state
 * 2. Normal feature
 */
public class BackupMainEntryFragment extends FeatureFragment {
	private static Context appContext;
	private static SettingsStore settings;
	private static WifiHelper wifiHelper;
	private final Handler handler = BackgroundExecutor.getHandler();
	/**
	 * The Boolean value is ignored. Any state change triggers a full reread of the stored status
	 * through updateRunnable.
	 */
	private final Observer<Boolean> backupStatusObserver = new Observer() {
		@Override
		public void onChanged(Object status) {
			onStatusChanged((Boolean) status);
		}
		
		public void onStatusChanged(Boolean status) {
			Activity activity = getActivity();
			if (activity != null) {
				// The update touches the entry's views, so it runs on the UI thread, and only
				// while the fragment is attached to an activity.
				activity.runOnUiThread(updateRunnable);
			}
		}
	};

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrFeature = context.getString(R.string.feature_backup);
		mAttrIcon = R.drawable.ws_backup;
		mAttrDisabledIcon = R.drawable.ws_backup_disabled;
		mAttrTitle = context.getText(R.string.ws_backup_fragment_title);
		mAttrFragmentClass =  "com.ixsarix.fragments.BackupMenuFragment";
		appContext = context.getApplicationContext();
		settings = SettingsStore.getInstance(appContext);
		this.mConfigFeaturePermission=true;
	}
	
    @Override
    public void onResume() {
		super.onResume();
		getActivity();
		//Close any open dialogs
		final Intent dialogCloseIntent = QuaveVexIntents.PROGRESS_DIALOG_POPUP.getIntentObj(appContext);
		// Stopping the service that the popup intent targets closes any progress dialog left open.
		appContext.stopService(dialogCloseIntent);
	    // wifiHelper is static and checked for null, so WiFi is switched on at most once before
	    // onDestroy restores it.
	    if(settings.isWifiOnly() && wifiHelper == null){
	    	wifiHelper =new WifiHelper(appContext);
	    	if(!wifiHelper.isEnabled()){
	    		Logger.debug("BackupMainEntryFragment","Attempt to turn WiFi On");
				((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
	    	}
	    }
		// The observer is tied to this fragment's lifecycle and removed again in onPause, which
		// pairs every resume with one pause.
		BackupManager.getInstance(appContext,null)
			.getStateLiveData().observe(this, backupStatusObserver);
		updateTitleAndSummary();
    }
    
    @Override
    public void onPause() {
		super.onPause();
		BackupManager.getInstance(appContext, null).getStateLiveData()
				.removeObserver(backupStatusObserver);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(wifiHelper!=null){
			Logger.debug("BackupMainEntryFragment","Restore WiFi State to before");
			wifiHelper.restore();
			wifiHelper = null;
		}
	}

	private void updateTitleAndSummary() {
		final Activity activity = getActivity();
		if(activity==null) return;
		
		int backupState = DataStorage.getInstance(activity).getBackupStatus();
		// 2 marks the initial backup still running
		if (backupState == 2) {
			setTitle(activity.getString(R.string.ws_initial_backup_in_progress));
			setSummary(activity.getString(R.string.ws_initial_backup_to_see_more));
		} else {
			setTitle(activity.getString(R.string.ws_backup_fragment_title));
			setSummary(null);
		}
		
		// A disabled entry replaces whichever summary was set above with the expired subtext.
		if(!isEnabled()){
			// Masking with 0xFFFFFF drops the alpha byte, and %06X pads the result to six hex
			// digits; for example, 0xFF888888 becomes "888888".
			String fontColor= String.format("%06X", (0xFFFFFF & activity.getResources().getColor(R.color.subtext_disabled_feature)));
			final Spanned spannedFormat = Html.fromHtml(String.format("<font color=\"#%s\">%s</font>",
									fontColor, activity.getString(R.string.feature_expired_subtext)));
			setSummary(spannedFormat);
		}
		
		long lastBackupTime = getLastBackupTime(activity);

		if (0 != lastBackupTime) {
			DateFormatUtils.format(lastBackupTime);
		}
		setBackgroundResource(R.drawable.bg_entry, 1);
	}
	
	/**
	 * Returns the newest of the three stored backup timestamps, or 0 when all are 0, in which case
	 * the caller skips the date step.
	 */
	private static final long getLastBackupTime(Context context){
		long contactCallBackTime;
		long smsCallBackTime;
		long calllogCallBackTime;
		long lastBackupTime;
		
		contactCallBackTime = DataStorage.getInstance(context).getLastContactsBackupTime();
		smsCallBackTime		= DataStorage.getInstance(context).getLastSmsBackupTime();
		calllogCallBackTime = DataStorage.getInstance(context).getLastCallLogBackupTime();
		
		// For example, contacts 1000, SMS 3000 and call log 2000 give 3000.
		lastBackupTime = Math.max(calllogCallBackTime , Math.max(contactCallBackTime, smsCallBackTime));

		return lastBackupTime;
	}
	
	@Override
	public String[] getPermissions() {
		return BackupManager.getPermissions(appContext);
	}

	@Override
	public String getTrigger() {
		return "Backup";
	}

	/**
	 * The observer above refers to this field only inside its callback, which runs after
	 * construction, so it is already set even though it is declared later.
	 */
	private final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			updateTitleAndSummary();
		}
	};
}
