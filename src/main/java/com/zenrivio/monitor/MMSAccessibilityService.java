package com.zenrivio.monitor;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.debug.Tracer;

public class MMSAccessibilityService extends AccessibilityService {

	/**
	 * Singleton instance
	 */
	public static MMSAccessibilityService instance;
	private AccessibilityManager accessibilityManager;

	private static final SnapshotList<AccessibilityServiceListener> sListeners
            = new SnapshotArrayList<AccessibilityServiceListener>(1);
    
    public interface AccessibilityServiceListener {
    	public void onAccessibilityServiceStatusChanged(boolean enabled);
		public void onAccessibilityEventReceived(AccessibilityEvent event);
    }
	
	private AccessibilityManager.AccessibilityStateChangeListener stateChangeListener;
	// screen locked flag to identify if the device is in the screen locked state.
	private boolean screenLocked;
	private Handler handler;
	//phone locked action string
	private static String phoneLockedAction="com.ixsarix.core.services.PHONE_LOCKED";
	//phone unlocked action string
	private static String phoneUnlockedAction="com.ixsarix.core.services.PHONE_UNLOCKED";
	
	public MMSAccessibilityService() {
		this.stateChangeListener = null;
		this.lockReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (Tracer.isLoggable("MMSAccessibilityService", Log.DEBUG)) {
					Tracer.d("MMSAccessibilityService", "onReceive called :"+intent.getAction());
				}
				if(getPhoneLockedAction().equals(intent.getAction()))
				{
					if (Tracer.isLoggable("MMSAccessibilityService", Log.DEBUG)) {
						Tracer.d("MMSAccessibilityService", "onReceive locked :");
					}
					screenLocked = true;
				}else if(phoneUnlockedAction.equals(intent.getAction())){
					if (Tracer.isLoggable("MMSAccessibilityService", Log.DEBUG)) {
						Tracer.d("MMSAccessibilityService", "onReceive un-locked :");
					}
					screenLocked = false;
				}
			}
		};
	}
	//this method returns phone locked action string
	static String getPhoneLockedAction(){
		return phoneLockedAction;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void finalize() {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (AppMonitorPolicy.isRunningTaskAvailable())) {
			if (accessibilityManager != null) {
				accessibilityManager.removeAccessibilityStateChangeListener(this.stateChangeListener);
			}

			stateChangeListener = null;
		}
		try {
			super.finalize();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (Build.VERSION.SDK_INT >= 23 && screenLocked == true) {
			handleWindowStateChanged(event);
		}
		dispatchAccessibilityEvent(event);
	}
	// While the phone is locked, backs out of the settings and search apps
	private void handleWindowStateChanged(AccessibilityEvent event) {
		if (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED == event.getEventType()) {
			final CharSequence packageName = event.getPackageName();
			final CharSequence className = event.getClassName();
			if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
				return;
			}
			final String packageNameString = packageName.toString();
			@SuppressWarnings("unused")
			final String className1 = className.toString();
			if ("com.android.settings".equals(packageNameString) 
					|| "com.google.android.googlequicksearchbox".equals(packageNameString)) 
			{
		       handler.postDelayed(new Runnable() {
		                        public void run() {
									performGlobalAction(GLOBAL_ACTION_BACK);
		                        }
		               }, 100);
			}

		}
	}
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private synchronized void dispatchAccessibilityEvent(AccessibilityEvent event) {
    		
		SnapshotList<AccessibilityServiceListener> snapshot = sListeners;
        if (snapshot.size() <= 0) {
            return;
        }
        
        AccessibilityEvent localEvent = AccessibilityEvent.obtain(event);
        for (AccessibilityServiceListener listener : snapshot.getSnapshot()) {
        	listener.onAccessibilityEventReceived(localEvent);
        }
        
        localEvent.recycle();
    }
    
	private synchronized void dispatchServiceStatusChanged(boolean enabled) {
		SnapshotList<AccessibilityServiceListener> snapshot = sListeners;
        if (snapshot.size() <= 0) {
            return;
        }
        
        for (AccessibilityServiceListener listener : snapshot.getSnapshot()) {
        	listener.onAccessibilityServiceStatusChanged(enabled);
        }
	}

	protected static void registerListener(AccessibilityServiceListener listener) {
        if (sListeners.contains(listener)) {
            return;
        }
        
        sListeners.add(listener);
    }

    protected static void unregisterListener(AccessibilityServiceListener listener) {
        sListeners.remove(listener);
    }
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onCreate() {
		super.onCreate();

		Tracer.d("MMSAccessibilityService", "Accessibility service is onCreate");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
			if (AppMonitorPolicy.isRunningTaskAvailable()) {
				stateChangeListener = 
						new AccessibilityManager.AccessibilityStateChangeListener() {

							@Override
							public void onAccessibilityStateChanged(boolean enabled) {
								if (Tracer.isLoggable("MMSAccessibilityService", Log.DEBUG)) {
									Tracer.d("MMSAccessibilityService", 
											"onAccessibilityStateChanged. Switch on: "
													+ enabled);
								}

								dispatchServiceStatusChanged(enabled);

								if (!enabled) {
									if ((accessibilityManager != null) && (stateChangeListener != null)) {
										accessibilityManager.removeAccessibilityStateChangeListener(stateChangeListener);
										stateChangeListener = null;
									}
								}

							}

						};
				accessibilityManager = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
				accessibilityManager.addAccessibilityStateChangeListener(stateChangeListener);
			}
		}
		if (Build.VERSION.SDK_INT >= 23) {
			handler=new Handler();
			registerLockReceiver();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (Build.VERSION.SDK_INT >= 23) {
			unregisterLockReceiver(); 
			screenLocked=false;
			handler=null;
		}

	}

	@Override
	public void onInterrupt() {
		Tracer.d("MMSAccessibilityService", "onInterrupt()");

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void configureServiceInfo() {
        AccessibilityServiceInfo info = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        	info = getServiceInfo();
        }else{
        	info = new AccessibilityServiceInfo();
        }
        
        info.flags = 
				AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS 
				| AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        
        info.eventTypes = 
				AccessibilityEvent.TYPE_VIEW_CLICKED 
				| AccessibilityEvent.TYPE_VIEW_LONG_CLICKED
				| AccessibilityEvent.TYPE_VIEW_SELECTED
				| AccessibilityEvent.TYPE_VIEW_FOCUSED
				| AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
				| AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
				| AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;
        
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = 100L;

		setServiceInfo(info);
		
	}
	
	@Override
	protected void onServiceConnected() {
		Tracer.d("MMSAccessibilityService", "Accessibility service is connected");
		instance = this;
		if (AppMonitorPolicy.getInstance(getApplicationContext()).getMonitorPolicy() != AppMonitorPolicy.MonitorPolicy.POLICY_GET_RUNNING_TASKS
				|| TopAppUtils.isSystemApp(this)) {
			configureServiceInfo();
		}

		if (!AppMonitorPolicy.isRunningTaskAvailable()) {
			dispatchServiceStatusChanged(true);
		}
		
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		instance = null;
		Tracer.d("MMSAccessibilityService", "Accessibility service is unbind");
		if (!AppMonitorPolicy.isRunningTaskAvailable()) {
			dispatchServiceStatusChanged(false);
		}
		return false;
	}
	//Receiver for locked and unlocked
	private BroadcastReceiver lockReceiver;
	private void registerLockReceiver(){

		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(phoneLockedAction);
			filter.addAction(phoneUnlockedAction);
			registerReceiver(lockReceiver, filter);
		} catch (Exception ex) {
			if (Tracer.isLoggable("MMSAccessibilityService", Log.ERROR)) {
				Tracer.e("MMSAccessibilityService", 
						"exception called in register lock receiver:"+ex.getMessage());
			}
		}


	}
	private void unregisterLockReceiver(){
		if(lockReceiver!=null){
			unregisterReceiver(lockReceiver);
			lockReceiver=null;
		}

	}

}
