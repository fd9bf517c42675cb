package app.manager;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;

import java.util.List;

/**
 * On-demand scan controller API definition.
 */
public interface ScanController {
    /**
     * Exposed scanner registry which can be queried for specific on-demand
     * scanning components.
     */
    public interface ScannerRegistry {
        /**
         * Gets scan policies set up for a content type.
         *
         * @param type A String which can be returned
         *             by {@link com.zenrivio.dsf.common.ContentType#getTypeString()}.
         * @return List of {@link ScanPolicy} objects.
         */
        public List<ScanPolicy> getPolicies(String type);

        /**
         * Gets object scanners set up for a content type.
         *
         * @param type A String which can be returned
         *             by {@link com.zenrivio.dsf.common.ContentType#getTypeString()}.
         * @return List of {@link ObjectScanner} objects.
         */
        public List<ObjectScanner> getScanners(String type);
    }

    /**
     * Receives events from scans run through this controller. Register it with addEventListener.
     */
    public interface ScanEventListener {
        /**
         * Errors are reported per content type with a message, not per object.
         */
        public void onScanError(String contentType, String errMsg);

        public void onInfectedObject(InfectedObj infectObj);

        /**
         * The type and path identify the finished scan, and result holds the infected objects it
         * found.
         */
        public void onScanFinished(String type, String path, List<InfectedObj> result);

        public void onObjectScanned(ScanObj obj, int res);
    }

    /**
     * On-demand scan of a single object.
     *
     * @param scanObj An object to scan.
     * @param flags Bitmap of scan flags.
     */
    public void scanObject(ScanObj scanObj, int flags);

    /**
     * Adds a new event listener.
     *
     * @param listener The listener to add.
     */
    public void addEventListener(ScanEventListener listener);

    /**
     * Removes a registered event listener.
     *
     * @param listener The listener to remove.
     */
    public void removeEventListener(ScanEventListener listener);

    /**
     * Registers a content enumerator for a ContentType.
     *
     * @param type ContentType string to assign this enumerator to.
     * @param enumerator Content enumerator of the ContentType.
     */
    public void registerEnumerator(String type, ContentEnumerator enumerator);

    /**
     * Sets a scanner registry to consult for scan objects during scanning.
     *
     * @param registry The scanner registry exposed for query.
     */
    public void setScannerRegistry(ScannerRegistry registry);

    /**
     * Returns the registry consulted during scanning, as given to setScannerRegistry.
     */
    public ScannerRegistry getScannerRegistry();
}
