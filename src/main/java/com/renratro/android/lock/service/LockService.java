package com.renratro.android.lock.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.lock.activity.LockScreenActivity;
import com.renratro.android.lock.activity.LockSecureScreenActivity;
import com.renratro.android.util.exception.AckQueueException;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.ExceptionUtil;

import java.util.List;
import java.util.regex.Pattern;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Lock mode and state are static and shared with the lock activities. The preference listener
 * reacts to password changes.
 */
public final class LockService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	final static Logger logger = LoggerFactory.getLogger(LockService.class);
	
	AppSettings appSettings;
	private boolean secureLockEnabled;
	
	private static String lockState = null;
	/**
	 * Starts at -1. The activities set -1 on pause while still locked and 3 on unlock.
	 */
	private static int lockMode = -1;
	
	private static Object monitor = new Object();
	
	private String emergencyDialerClassName;
	
	/**
	 * Wait on monitor
	 * 
	 * This is to allow each child thread to wait for next check interval unless interrupted
	 */
	public static void waitOnMonitor() {
		// Waits with no timeout, so it returns only on notifyMonitor or an interrupt. The
		// interrupt is swallowed here.
		synchronized (monitor) {
			try {
				monitor.wait();
			} catch (InterruptedException ex) {
				// ignored
			}
		}
	}
	
	/**
	 * Notify monitor
	 */
	public static void notifyMonitor() {
		synchronized (monitor) {
			monitor.notifyAll();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private List<ActivityManager.RunningTaskInfo> runningTasks;
	private String lockActivityClassName;
	private ActivityManager activityManager;
	
	long checkInterval;
	long graceTime;
	Intent lockIntent;
	
	Handler handler = new Handler(Looper.getMainLooper());
	Thread lockThread = null;

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// Any Throwable is reported as a FAILED ack with code L105 and is not rethrown, so fields
		// set after the failure point stay unset.
		try {
			super.onCreate();

			logger.debug("lockServcie onCreate");
			appSettings = AppSettings.getInstance(getApplicationContext());
			DeviceInfo addr = DeviceInfo.get(getApplicationContext());
			secureLockEnabled = addr.isSecureLockEnabled();
			Class<?> lockScreen;
			if (secureLockEnabled) {
				lockScreen = ServiceLocator.getInstance().getImplClass(LockSecureScreenActivity.class);
				lockIntent = new Intent(getApplicationContext(), lockScreen);
				lockIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				lockScreen = ServiceLocator.getInstance().getImplClass(LockScreenActivity.class);
				boolean isHomeApp = addr.isHomeApp(getApplicationContext());
								
				if (isHomeApp) {
					lockIntent = new Intent(Intent.ACTION_MAIN);
					lockIntent.addCategory(Intent.CATEGORY_HOME);
					lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					lockIntent = new Intent(getApplicationContext(), lockScreen);
					lockIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				}

			}
			
			activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			
			checkInterval = addr.getCheckInterval();
			graceTime = addr.getGraceTime();
			// The name is always the activity class, even when the intent is the home intent.
			lockActivityClassName = lockScreen.getName();
	        findEmergencyDialerClass();
	        
	        // The emergency dialer is added as an alternative so it is never covered by the lock.
	        // Dots in class names act as regex wildcards.
	        if (emergencyDialerClassName != null) {
		        ignorePattern = Pattern.compile(addr.getIgnoreClasses() + "|" + emergencyDialerClassName);
	        } else {
	        	ignorePattern = Pattern.compile(addr.getIgnoreClasses());
	        }
			
        } catch (Throwable ex) {
        	
			logger.debug("Exception on onCreate " + ExceptionUtil.getStackTrace(ex));
			sendLockAck(
					"FAILED", 
					"Failed to invoke OnCreate(): " + ExceptionUtil.getStackTrace(ex),
					"L105");
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		logger.debug("lockServcie onStart");
		
		// onStart can run many times. Only the first call registers the listener and starts the
		// lock thread.
		if(null == lockThread) {
			appSettings.registerOnSharedPreferenceChangeListener(this);
			lockThread = new LockThread(this, intent);
			try {
				lockThread.start();
			} catch (Throwable ex) {
				sendLockAck(
						"FAILED", 
						"Failed to start lock thread: " + ExceptionUtil.getStackTrace(ex),
						"L105");
			}
		}

	}
	
	private Pattern ignorePattern;
	
	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.trim().equals("password")){
			DeviceInfo deviceInfo = DeviceInfo.get(getApplicationContext());
			deviceInfo.setPasswordState(5);
		}
	}
	
	/**
	 * Shows the lock unless the top activity is the lock activity itself or matches the ignore
	 * pattern. If the top task cannot be read, className stays null and the lock is shown.
	 */
	final boolean shouldShowLock() {
		String className = null;
		
		try
		{
			// Only the single topmost task is requested.
			runningTasks = activityManager.getRunningTasks(1);
			className = runningTasks.get(0).topActivity.getClassName();
		}
		catch (Exception e)
		{
			logger.warn(e);		
		}
		
		boolean isIgnoredClass = className != null && isIgnoredClass(className);

		logger.debug("Class Name:" + className);
		logger.debug("Ignore Classes:" + DeviceInfo.get(getApplicationContext()).getIgnoreClasses());
		logger.debug("isInIgnoreList:" + isIgnoredClass);
		
		return (className == null) || (!className.equals(lockActivityClassName) && !isIgnoredClass);
	}
	
	/**
	 * Tests whether the class name matches the ignored classes from the settings
	 * or the emergency dialer.
	 */
	private boolean isIgnoredClass(String className)
	{
		// find() matches anywhere in the name. For example, the part "Dialer" matches
		// "com.x.DialerActivity".
		return ignorePattern.matcher(className).find();
	}
 	
    private void findEmergencyDialerClass() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.phone.EmergencyDialer.DIAL");
            // When no activity resolves, get(0) throws, the exception is logged, and
            // emergencyDialerClassName stays null.
            List<ResolveInfo> ril = getPackageManager().queryIntentActivities(intent, 0);
            ResolveInfo ri = ril.get(0);// TODO: there could be multiple ril items
            emergencyDialerClassName = ri.activityInfo.name;
        } catch (Exception e) {
            logger.debug("findEmergencyDialerClassName " + ExceptionUtil.getStackTrace(e));
        }        
    }
	
	/**
	 * Sets the current lock mode
	 */
	public synchronized static void setLockMode(int mode) {
		LockService.lockMode = mode;
	}
	
	/**
	 * Gets the current lock mode
	 * 
	 * @return the lock mode
	 */
	public synchronized static int getLockMode() {
		return LockService.lockMode;
	}
	
	/**
	 * Sets the current lock state
	 */
	public synchronized static void setLockState(String state) {
		LockService.lockState = state;
	}
	
	/**
	 * Gets the current lock state
	 * 
	 * @return the lock state
	 */
	public synchronized static String getLockState() {
		return LockService.lockState;
	}
	
	/**
	 * Send ACK back to server
	 */
	protected void sendLockAck(String status, String message, String errorcode) {
		try {
			ServerActionUtil.sendAck(getApplicationContext(), 
					"lock", status, message, errorcode);
		} catch (AckQueueException ex) {
			logger.error("Failed to queue ack", ex);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		ActionCounter.trackEvent(Actions.LOCK_SERVICE_STOPPED);
		super.onDestroy();
		appSettings.unregisterOnSharedPreferenceChangeListener(this);
	}
}
