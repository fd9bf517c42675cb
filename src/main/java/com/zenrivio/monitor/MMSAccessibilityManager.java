package com.zenrivio.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.debug.Tracer;

/**
 * This class provides methods for working with accessibility service
 * 
 */
public final class MMSAccessibilityManager {
    private static volatile  MMSAccessibilityManager instance;
    private final SnapshotList<MMSAccessibilityService.AccessibilityServiceListener> listeners = new SnapshotArrayList<MMSAccessibilityService.AccessibilityServiceListener>();

	private Context context;
	private TextUtils.SimpleStringSplitter splitter;
	private String serviceComponent;
	private MMSAccessibilityService.AccessibilityServiceListener serviceListener;
	
	/**
	 * Private constructor
	 * 
	 * @param context
	 *            Application context
	 */
	private MMSAccessibilityManager(Context context) {
		this.context = context.getApplicationContext();
		splitter = new TextUtils.SimpleStringSplitter(':');
		serviceComponent = this.context.getPackageName() + "/"
				+ MMSAccessibilityService.class.getName();
		serviceListener = new MMSAccessibilityService.AccessibilityServiceListener() {

			@Override
			public void onAccessibilityEventReceived(AccessibilityEvent event) {
				if (Tracer.isLoggable("MMSAccessibilityManager",
						3)) {
					Tracer.d("MMSAccessibilityManager", 
							"onAccessibilityEventReceived: "
									+ event.getEventType());
				}
				dispatchAccessibilityEvent(event);
				
			}

			@Override
			public void onAccessibilityServiceStatusChanged(boolean enabled) {
				if (Tracer.isLoggable("MMSAccessibilityManager",
						3)) {
					Tracer.d("MMSAccessibilityManager", 
							"onAccessibilityServiceStatusChanged: "
									+ enabled);
				}
				dispatchServiceStatusChanged(enabled);				
			}
		};
		
		MMSAccessibilityService.registerListener(serviceListener);
	}
	
	private void dispatchAccessibilityEvent(AccessibilityEvent event) {
		SnapshotList<MMSAccessibilityService.AccessibilityServiceListener> snapshot = this.listeners;
        if (snapshot.size() <= 0) {
            return;
        }
        
        for (MMSAccessibilityService.AccessibilityServiceListener listener : snapshot.getSnapshot()) {
        	listener.onAccessibilityEventReceived(event);
        }
	}
	
	private void dispatchServiceStatusChanged(boolean enabled) {
		SnapshotList<MMSAccessibilityService.AccessibilityServiceListener> snapshot = this.listeners;
        if (snapshot.size() <= 0) {
            return;
        }
        
        for (MMSAccessibilityService.AccessibilityServiceListener listener : snapshot.getSnapshot()) {
        	listener.onAccessibilityServiceStatusChanged(enabled);
        }
	}

	/**
	 * Singleton instance
	 */
	public static MMSAccessibilityManager getInstance(Context context) {
		if (context == null) {
			return null;
		}
		
		if (instance == null) {
		    synchronized (MMSAccessibilityManager.class) {
		        if (instance == null) {
		            instance = new MMSAccessibilityManager(context);
		        }
		    }
		}
		return instance;
	}

	/**
	 * Registers the listener and opens the accessibility settings
	 * if the current state differs from the requested one
	 * 
	 * @param enabled
	 * @param listener
	 */
	public void enableAccessibility(boolean enabled, MMSAccessibilityService.AccessibilityServiceListener listener) {
		if (null != listener) {
			registerListener(listener);
		}
		
		boolean bIsAccessibilityEnabled = isAccessibilityEnabled();
		if (bIsAccessibilityEnabled == enabled) {
			return;
		}

		Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT| Intent.FLAG_ACTIVITY_NEW_TASK);
		try { context.startActivity(intent); } catch(Exception ex) {}
	}
	
	
	/**
	 * Checks current accessibility status 
	 * 
	 * @return true if accessibility is on and this service is enabled
	 */
	public boolean isAccessibilityEnabled() {
		int accessibilityEnabled = Settings.Secure.getInt(
				context.getContentResolver(),
				Settings.Secure.ACCESSIBILITY_ENABLED, 0);

		
		String enabledServices = Settings.Secure.getString(
				context.getContentResolver(),Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (accessibilityEnabled == 1 && enabledServices != null) {
			final TextUtils.SimpleStringSplitter splitter = this.splitter;
			splitter.setString(enabledServices);
			while (splitter.hasNext()) {
				if (splitter.next().equalsIgnoreCase(serviceComponent)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks if the accessibility service is supported on the current device 
	 * 
	 * @return true if supported
	 */
	public boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Adds a new AccessibilityService listener 
	 * 
	 * @param listener
	 */
    public void registerListener(MMSAccessibilityService.AccessibilityServiceListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Stops the accessibility manager
     */
    public void stop() {
    	MMSAccessibilityService.unregisterListener(serviceListener);
    	serviceListener = null;
    }
    
    /**
     * Removes an AccessibilityService listener 
     * 
     * @param listener
     */
    public void unregisterListener(MMSAccessibilityService.AccessibilityServiceListener listener) {
        listeners.remove(listener);
    }
}
