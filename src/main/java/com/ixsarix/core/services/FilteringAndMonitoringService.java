package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseService;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.activities.UninstallActivity;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.managers.ProtectionManager;
import com.ixsarix.dataStorage.DataStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Watches a few logcat tags while the screen is on and reacts to uninstall requests for this
 * package and to a task-closer service starting. It runs only after the EULA is accepted, and it
 * stops itself when the screen goes off.
 */
public class FilteringAndMonitoringService extends BaseService {
	/**
	 * Static and unsynchronized, so it is shared by every instance. The logcat thread checks it
	 * once per line, so a stop takes effect only after the next line arrives.
	 */
	protected static boolean stopRequested;
	private Context mContext;
	private final static String LOG_TAG = "FilteringAndMonitoringService";
	private Date mServiceStartTime;
	private volatile boolean mStopRequested;

	Thread mLogcatThread = new Thread() {
		@Override
		public void run() {
			Process process = null;
			BufferedReader bufferedReader = null;
			try {				
				// The package manager logs this text when it refuses to remove this package
				// because it holds an active device admin. A line containing it means removal was
				// attempted outside the system uninstaller.
				String wsNotRemovedPkgNum = StringFormatter.format("Not removing package {0}: " + 
						"has active device admin",new String[]{
						getApplicationContext().getPackageName()});
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

				ArrayList<String> logcatCommand = new ArrayList<String>(); 
				logcatCommand.add("logcat");
				logcatCommand.add("-v");
				logcatCommand.add("time");			
				logcatCommand.add("-b");
				logcatCommand.add("main");
				// Include the system log buffer where the device needs it
				if(CommonPhoneUtils.needsSystemLogBuffer(mContext)) {
					logcatCommand.add("-b");
					logcatCommand.add("system");
				}
				// Include the events log buffer where the device needs it
				if(CommonPhoneUtils.needsEventsLogBuffer(mContext)) {
					logcatCommand.add("-b");
					logcatCommand.add("events");
				}
				logcatCommand.add("PackageManager:V");
				logcatCommand.add("ActivityManager:V");
				logcatCommand.add("SearchDialog:V");
				logcatCommand.add("AppSecurityPermissions:V");
				logcatCommand.add("MiniModeService:D");
				// "*:S" silences every tag not listed above, so only these tags reach the reader.
				logcatCommand.add("*:S");
				process = Runtime.getRuntime().exec(logcatCommand.toArray(new String[0])); 
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream())); 

				String line;
				// Cleared before reading so a stop flag left over from an earlier run does not end
				// this loop at once.
				FilteringAndMonitoringService.stopRequested = false;
				while ((line = bufferedReader.readLine()) != null) { 
					if (stopRequested || mStopRequested) break; 
					// Monitoring runs only with the screen on. The first line read while the
					// screen is off stops the service and ends the loop.
					if(pm.isScreenOn()) {
						// With "-v time", a line starts with a month-day field and a time field.
						// The year is not logged, so the current year is prepended before parsing.
						String[] allvalues=line.split(" ");  	
						DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S"); 
						try {
							Date logDate = dateFormatter.parse(Calendar.getInstance().get(Calendar.YEAR) + "-" + allvalues[0] + " " + allvalues[1]);

							// Only lines stamped after the service started are acted on. Otherwise
							// older buffered entries that logcat dumps first would replay past
							// uninstall events.
							if (mServiceStartTime.before(logDate)) {

								// The system uninstaller was launched. The screen is shown only
								// when the line names this package and protection is on.
								if ( line.contains("act=android.intent.action.DELETE") && line.contains("cmp=com.android.packageinstaller/.UninstallerActivity")){
								Logger.debug(LOG_TAG, "Uninstall activity called check pkg name");
									if (line.contains(getApplicationContext().getPackageName())) {
										boolean protectionEnabled =  ProtectionManager.getInstance(getApplicationContext()).isProtectionEnabled(); 
										if(protectionEnabled){
											Logger.debug(LOG_TAG, "show ws uninstall screen");
											launchUninstallScreen();
										}
									}
									else{
										if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
											Logger.debug(LOG_TAG, "pkg name miss match pkgname "+getApplicationContext().getPackageName());
										}
									}
								} else if( line.contains(wsNotRemovedPkgNum)) {//market based uninstall					   
									// Removal was refused because of the device admin. The screen
									// is shown unless protection is off or the uninstall screen is
									// suppressed.
									Logger.debug(LOG_TAG, "show ws uninstall screen as invoked from Market or adb command");
									if( ProtectionManager.getInstance(getApplicationContext()).isProtectionEnabled() && !CommonPhoneUtils.isUninstallScreenSuppressed() ) {
										launchUninstallScreen();
									}
								}else if(line.contains("com.sec.minimode.taskcloser.MiniTaskcloserService")){
									stopTaskKiller();
								}
								
								if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
									Logger.debug(LOG_TAG, "Log line:" + line);
								}
							}
						} catch (ParseException e) {
							// A line whose timestamp does not parse is dropped, and reading
							// continues.
							Logger.error(LOG_TAG, "Error parsing line for date - throwing it away.", e);
						} catch (java.text.ParseException e) {
							Logger.error(LOG_TAG, "Error parsing line for date - throwing it away.", e);
						}
					} else {
						Logger.debug(LOG_TAG, "Screen is off stop the monitoring service");
						mContext.stopService(QuaveVexIntents.MONITORING_SERVICE.getIntentObj(mContext));
						process.destroy();
						break;
					} 
				}
				Logger.debug(LOG_TAG, "while look terminates");
				// Reset so that a later start of the thread is not stopped at once.
				stopRequested = false;
				process.destroy();
				FilteringAndMonitoringService.this.stopSelf();

			} catch (IOException e) {
				Logger.error(LOG_TAG, "IOException reading input - log collection failed.", e); 
			} catch (Exception e) {
				Logger.error(LOG_TAG, "exception ",e);
			}
			finally {
				// Runs on every exit path so the logcat child process never outlives the thread.
				try {
					if (null != process){
						process.destroy();
					}
					if (null != bufferedReader){
						bufferedReader.close();
					}
				} catch (IOException e) {
				}
			}
		} 
	};


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mContext = getApplicationContext();
		com.zenrivio.registration.storage.RegistrationStorage registrationStorage = com.zenrivio.registration.storage.RegistrationStorage.getInstance(mContext);
        

        // Without an accepted EULA, no thread is started and the service stops right away.
        if(registrationStorage != null && registrationStorage.isEulaAccepted()) {
			// Set before the thread starts, so it is never null when the thread compares log times
			// against it.
			mServiceStartTime = new Date();
			// A Thread can be started only once. Each service instance owns its own thread object.
			if(!mLogcatThread.isAlive())
			{
				mLogcatThread.setName("ws_logcat_filtering_monitoring");
				mLogcatThread.start();
				Logger.debug(LOG_TAG,"OnCreate logcat stated");
			}
    	} else {
			Logger.debug(LOG_TAG,"EULA has not been accepted yet!");
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mLogcatThread.isAlive())
		{
			Logger.debug(LOG_TAG, "Stop thread");
			// Only raises the flag. The thread sees it on the next log line and then destroys the
			// logcat process.
			FilteringAndMonitoringService.stopRequested = true;
			mStopRequested = true;
		}

	}
	private void launchUninstallScreen() {

		Intent intent = QuaveVexIntents.UNINTALL_ACTIVITY.getIntentObj(mContext);
		intent.setClass(getApplicationContext(),UninstallActivity.class);
		// NEW_TASK is needed to start an activity from a service context. SINGLE_TOP keeps
		// repeated log hits from stacking copies on top of each other.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(intent);
	}

	/**
	 * Created with the service on the main thread, so the toast is shown there and not on the
	 * logcat thread.
	 */
	private Handler toastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.intermediate_lock_screen, null);
				layout.cancelLongPress();
				Toast toast = new Toast(getApplicationContext());
				// FILL gravity with the inflated layout and a long duration makes the toast cover
				// the screen.
				toast.setGravity(Gravity.FILL, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();

			} catch (Exception e) {
				Logger.error(LOG_TAG,
						"Error while attempting to show toast on samsung task killer block",
						e);
			}
		}
	};
	
	/**
	 * Called on the logcat thread, and only acts when the stored block setting is on. It shows the
	 * covering toast and starts a service in this package for the mini-mode action and category.
	 */
	private void stopTaskKiller() {
    	DataStorage pStrg = DataStorage.getInstance(getApplicationContext());
        if((pStrg != null) && (pStrg.isTaskKillerBlockEnabled())) {
        	try {
    	    	toastHandler.sendMessage(new Message());
    	    	Intent intent = new Intent();
    	    	intent.setPackage(mContext.getPackageName());
    	    	intent.addCategory("com.samsung.category.MINI_MODE_LAUNCHER");
    	    	intent.setAction("com.samsung.action.MINI_MODE_SERVICE");
    	    	startService(intent);
    	    } catch (Exception e) {
    	        Logger.error(LOG_TAG, "Error while attempting to stop task killer", e);
    	    }
        }
    }
}
