/*
 * When a stored setting turns background registration on, this task shows a blocking progress
 * dialog and waits for either a login-result broadcast or a timeout; otherwise it finishes at
 * once. runTask picks the path. startBackgroundRegistration registers the receiver, opens the
 * dialog and starts the timer. Both the receiver and onLockoutEnd lead into
 * startNormalRegistration, which posts the cleanup to the handler. The shared regResultReceiver
 * field, nulled on first cleanup, lets only one of the two paths call notifyFinished.
 */
package com.ixsarix.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.core.LockoutCallbacks;

public class BackgroundRegistrationTaskFragment extends TaskFragment 
											implements LockoutCallbacks.LockoutEndListener, LockoutCallbacks.LockoutTickListener{

	private static final String logTag = BackgroundRegistrationTaskFragment.class.getSimpleName();
	private Context appContext ;
	private LockoutCallbacks timeoutTimer;
	private Handler handler;
	private RegResultReceiver regResultReceiver;
	private ProgressDialog progressDialog;
	private IntentFilter intentFilter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The application context is kept so that registering and unregistering the receiver use
		// the same context, which outlives the activity.
		appContext = getActivity().getApplicationContext();
	}

	@Override
	public void runTask() {

		//check if this feature is background registration enabled 
		boolean lIsBackgroundReg = SettingsStore.getInstance(getActivity()).isBackgroundRegistered();
		
		if(Logger.isLoggable(logTag, Log.DEBUG)){
			Logger.debug(logTag, "checBackgrondReg: lIsBackgroundReg:"+lIsBackgroundReg);
		}
		// With the setting off, no receiver, dialog or timer is created, and the task reports
		// finished immediately.
		if(true == lIsBackgroundReg ){
			startBackgroundRegistration();			
		}else{
			notifyFinished();			
		}		
	}

	@Override
	public void onDestroy() {
		// Stopping the timer here keeps onLockoutEnd from firing into a destroyed fragment.
		if(timeoutTimer != null){
			timeoutTimer.stop();
			timeoutTimer = null;
		}
		// The receiver is still registered only if neither the broadcast nor the timeout has run
		// the cleanup yet.
		if(regResultReceiver != null){
			appContext.unregisterReceiver(regResultReceiver);
			regResultReceiver = null;
		}
		super.onDestroy();
	}
	
	private void startBackgroundRegistration(){
		
		Logger.debug(logTag," checBackgrondReg called");		
		// A no-argument Handler binds to the current thread's Looper, so the posted cleanup later
		// runs on this thread.
		handler = new Handler();
		regResultReceiver = new RegResultReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.vodafone.setupwizard.LOGINRESULT");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		appContext.registerReceiver(regResultReceiver, intentFilter);
		progressDialog = ProgressDialog.show(getActivity(),
				getString(R.string.ws_activation_prog_registration_title),
				getString(R.string.ws_bg_registration_progress), true);
		
		ConfigManager cm = ConfigManager.getInstance(appContext);
		// The wait is twice the configured loop-back timeout, in milliseconds; for example, a
		// setting of 30 gives 30*2*1000 = 60000.
		int timeoutTime = cm.getIntConfig(ConfigManager.Configuration.LOOP_BACK_TIMEOUT_SECS)*2*1000;
		// The id 1 given here is the only id that onLockoutEnd acts on.
		timeoutTimer = new LockoutCallbacks(timeoutTime, 1, this, null);
		timeoutTimer.start();
	}
	
	private void startNormalRegistration(){
		
		Logger.debug(logTag," startNormalReg called:");
		// The handler is null only if startBackgroundRegistration never ran.
		if(handler!=null){
			handler.post(new Runnable() {
				@Override
				public void run() {

					if(progressDialog != null){
						progressDialog.dismiss();
						progressDialog = null;
					}
					// If both the broadcast and the timeout post this runnable, the second run
					// finds the receiver null and skips notifyFinished.
					if(regResultReceiver != null){
						Logger.debug(logTag," unregister bg reg Receiver ");
						appContext.unregisterReceiver(regResultReceiver);
						regResultReceiver = null;
						notifyFinished();
					}

				}
			});
		}else{
			Logger.debug(logTag," handler null, some problem");
		}
	}

	class RegResultReceiver extends BroadcastReceiver{
		private String logTag = "RegResultReceiver";
		@Override
		public void onReceive(Context context, Intent intent) {
			if(Logger.isLoggable(BackgroundRegistrationTaskFragment.logTag, Log.DEBUG)){
				Logger.debug(logTag," action :" +intent.getAction());
			}
			if("com.vodafone.setupwizard.LOGINRESULT".equals(
					intent.getAction())){
				Logger.debug(logTag," background reg finish");
				// The timer is stopped first so that a timeout cannot also start cleanup.
				if(timeoutTimer != null){
					timeoutTimer.stop();
					timeoutTimer = null;
				}
				startNormalRegistration();
			}
		}
	}

	/**
	 * Ticks are ignored; only the end of the timeout matters.
	 */
	@Override
	public void onLockoutTick(int timeoutId) {

	}
	@Override
	public void onLockoutEnd(int timeoutId) {
		if(Logger.isLoggable(logTag, Log.DEBUG)){
			Logger.debug(logTag," timeoutThreadExit called:"+timeoutId);
		}
		if(1 == timeoutId){
			startNormalRegistration();
		}
	}	
}
