/*
 * Base for screens shown after a scan. It keeps a local broadcast receiver registered for
 * scan-started and results-updated actions from onCreate until onDestroy, so broadcasts arrive
 * even while paused. Each resume refreshes content through the abstract getApplicationHeaderView
 * and then updates the header, and resumed tracks whether the activity is between onResume and
 * onPause.
 */
package com.renratro.android.mts.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.ListView;

import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.psscore.utils.ConfigurationManager;

public abstract class BaseAfterScanActivity extends BaseActivityWithApplicationHeader {
	boolean resumed = false;
	
	private final BroadcastReceiver scanReceiver = new ScanBroadcastReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter appIntentFilter = new IntentFilter();
		appIntentFilter.addAction("ACTION_SCAN_STARTED");		
		appIntentFilter.addAction("ACTION_RESULTS_UPDATED");
		// Registered in onCreate and removed in onDestroy, so the receiver stays active while the
		// activity is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, appIntentFilter);
	}
	
    private void updateHelpIcon() {
		// Falls back to showing the help icon when the configuration has no value for the key.
		boolean shouldShowHelp = ConfigurationManager.getInstance().get("Android_BaseAfterScanActivity_ShouldShowHelpIcon", Boolean.class, true);
		updateHeader(true, true, shouldShowHelp);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		getApplicationHeaderView();
		updateHelpIcon();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * Called from subclass field initializers, so it runs during construction, before onCreate.
	 */
	protected AppManager createAppManager() {
		return AppManager.getInstance();
	}

	/**
	 * Refreshes the screen's content; called on every resume.
	 */
    protected abstract void getApplicationHeaderView();
    
    protected ListView getListView() {
    	// Looked up on every call, so the layout set by the subclass must contain a view with
    	// android.R.id.list.
    	return (ListView) findViewById(android.R.id.list);
    }

}
