package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.threat.quarantine.QuarantinedApplication;
import com.zenrivio.utils.ChangeObserver;

import java.util.List;

/**
 * Quarantines an application
 *
 */
public interface QuarantineMgr {
	
	/**
	 * Checks if it is quarantined
	 * @param pkg the package name
	 * @return true if the app is quarantined.
	 */
    boolean isQuarantined(String pkg);

    /**
     * Quarantines an application
     * @param pkg the package name
     * @return true if it is successfully quarantined
     */
    boolean quarantineApplication(String pkg);

    /** 
     * Restores an application
     * @param pkg the package name
     * @return true if it is restored.
     */
    boolean restoreApplication(String pkg);
    
    /**
     * Clears quarantine content
     */
    void clearData();

    /**
     * Get quarantined threats count.
     * @return quarantined threats count.
     */
    int getQuarantinedCount();
    
    /**
     * Get quarantined threats.
     * @return The list of the quarantined threats.
     */
    List<QuarantinedApplication> getQuarantinedList();

    /**
     * Indicates if the quarantine manager is available.
     * @return true if available or else false.
     */
    boolean isAvailable();

    /**
     * Add observers to monitor the availability of the quarantine manager.
     * @param observer The object to be added.
     */
    void registerObserver(ChangeObserver observer);

    /**
     * Remove the observer added by registerObserver().
     * @param observer The object to be removed.
     */
    void unregisterObserver(ChangeObserver observer);
}
