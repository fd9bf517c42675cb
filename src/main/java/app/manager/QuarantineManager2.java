package app.manager;

import com.zenrivio.dsf.threat.quarantine.QuarantinedApplication;
import com.zenrivio.utils.ChangeObserver;

import java.util.List;

/**
 * A quarantine manager interface definition that notifies observers when its data changes.
 */
public interface QuarantineManager2 {

    /**
     * Add a change observer.
     *
     * @param observer The listening observer.
     */
    public void addChangeObserver(ChangeObserver observer);

    /**
     * Remove a change observer.
     *
     * @param observer The listening observer being removed.
     */
    public void removeChangeObserver(ChangeObserver observer);

    /**
     * Quarantine the application.
     *
     * @param pkgName The package name of the application being quarantine.
     * @return true if quarantine successfully, otherwise false.
     */
    public boolean quarantineApplication(String pkgName);

    /**
     * Restore the application.
     *
     * @param pkgName The package name of the quarantined application being restored.
     * @return true if restore successfully, otherwise false.
     */
    public boolean restoreApplication(String pkgName);

    /**
     * Scrubs all persisted data.
     */
    public void clearData();

    /**
     * Get the list of quarantined application.
     *
     * @return List of {@link QuarantinedApplication} object.
     */
    public List<QuarantinedApplication> getQuarantinedList();

    /**
     * Get the number of quarantined application.
     *
     * @return The number of quarantined application.
     */
    public int getQuarantinedCount();

    /**
     * Determine the available of quarantine manager.
     *
     * @return true if is available, otherwise false.
     */
    public boolean isAvailable();

    /**
     * Check if the application is under quarantining.
     *
     * @param pkgName The package name of the application being checked.
     * @return true if application is under quarantining, otherwise false.
     */
    public boolean isQuarantined(String pkgName);
}
