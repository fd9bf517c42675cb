package app.manager;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Scan manager interface definition.
 * A scan manager runs scan tasks over content types and manage created scan tasks.
 */
public interface ScanEngine {
    /**
     * Scan task definition.
     */
    public interface ScanTask2 {
        /**
         * Gets the scan request of the task.
         *
         * @return The scan request.
         */
        public ScanRequest getRequest();

        /**
         * Gets the scan progress of the task.
         *
         * @return The scan progress information.
         */
        public ProgressReport getProgress();

        /**
         * Cancels the task.
         */
        public void cancel();
    }

    /**
     * Scan request definition.
     */
    public static class ScanRequest {
        /**
         * List of policies adopted in the scan. Empty if none was given.
         */
        public final List<ScanPolicy> policies;

        /**
         * List of scanners used in scan.
         */
        public final List<ObjectScanner> scanners;

        /**
         * List of content enumerators for this scan request.
         */
        public final List<ContentEnumerator> enumerators;

        /**
         * Creates an instance of scan request.
         *
         * @param policies List of policies. If null, an empty list is used.
         * @param scanners List of scanners. Can not be null.
         * @param enumerators List of content enumerators. Can not be null.
         * @throws IllegalArgumentException When scanners or enumerators is null.
         */
        public ScanRequest(final List<ScanPolicy> policies, final List<ObjectScanner> scanners,
                final List<ContentEnumerator> enumerators) {
            // Scanners and enumerators are required. Policies may be null.
            if (scanners == null || enumerators == null) {
                throw new IllegalArgumentException(
                        "type, scanners and contents can not be null.");
            }
            if (policies != null) {
                // Each given list is copied, so later changes to the caller's lists do not reach
                // the request.
                this.policies = new LinkedList<ScanPolicy>(policies);
            } else {
                // This shared empty list is immutable. Adding to policies throws when none were
                // given, whereas the copied lists accept changes.
                this.policies = Collections.emptyList();
            }

            this.scanners = new LinkedList<ObjectScanner>(scanners);
            this.enumerators = new LinkedList<ContentEnumerator>(enumerators);
        }
    }

    /**
     * Scan event listener.
     */
    public static interface ScanListener {
        /**
         * Every callback receives the task it concerns, so a listener added through
         * addScanListener can tell concurrent scans apart.
         */
        public void onScanStarted(ScanTask2 task);

        public void onScanCompleted(ScanTask2 task, int code, List<InfectedObj> res);

        public void onScanStopped(ScanTask2 task);

        public void onObjectError(ScanTask2 task, ScanObj obj, int err);

        public void onObjectScanned(ScanTask2 task, ScanObj obj);

        public void onInfectedObject(ScanTask2 task, InfectedObj infectObj);
    }

    /**
     * Filter for adapting scan tasks.
     */
    public static interface ScanFilter {
        /**
         * Returning true selects the task, either for cancelScans or for inclusion in
         * getActiveScans.
         */
        public boolean accept(ScanTask2 task, boolean isBackground);
    }

    /**
     * Starts a scan task.
     *
     * @param request Detailed scan request.
     * @param listener Listener callback for events.
     * @return The scan task.
     */
    public ScanTask2 startScan(ScanRequest request, ScanListener listener);

    /**
     * Starts a background scan task.
     *
     * @param request Detailed scan request.
     * @param listener Listener callback for events.
     * @return The scan task.
     */
    public ScanTask2 startBackgroundScan(ScanRequest request, ScanListener listener);

    /**
     * Cancel a batch of the matching scan tasks.
     *
     * @param filter Filter used to select tasks for cancel.
     * @param waitForCompletion True if the cancel call should block until all selected
     *      scan tasks are terminated. False to return immediately.
     */
    public void cancelScans(ScanFilter filter, boolean waitForCompletion);

    /**
     * Add a new scan listener for all scans created with this scan manager.
     *
     * @param listener The listener to add.
     */
    public void addScanListener(ScanListener listener);

    /**
     * Remove a scan listener.
     */
    public void removeScanListener(ScanListener listener);

    /**
     * Gets snapshot collection of the active scan tasks which pass the filter.
     *
     * @param filter Tasks which can pass the filter will be selected.
     * @return All active scan tasks passed the filter.
     */
    public Collection<ScanTask2> getActiveScans(ScanFilter filter);

    /**
     * Checks if there is no active scan task.
     */
    public boolean isIdle();
}
