package app.manager;

import com.zenrivio.dsf.scan.core.Threat;

import java.util.List;

/**
 * Manager to retrieve and persist ignored items.
 */
public interface IgnoreList {
    /**
     * Record of an ignored threat, keyed by infectedObjId. IgnoreListImpl treats that id as a file
     * path.
     */
    public static class IgnoredThreat {
        public String infectedObjId;
        public String elementName;
        public String name;
        public String typeString;
        public String variant;
        public String details;

        /**
         * Every field defaults to an empty string, so a default instance never holds null fields.
         */
        public IgnoredThreat() {
            // Set default values.
            infectedObjId = "";
            elementName = "";
            name = "";
            typeString = "";
            variant = "";
            details = "";
        }

        /**
         * The threat must not be null. details is never taken from the threat and always starts
         * empty.
         */
        public IgnoredThreat(Threat threat) {
            this.infectedObjId = threat.getInfectedObjID();
            this.name = threat.getName();
            this.variant = threat.getVariant();
            this.typeString = threat.getType().getTypeString();
            this.elementName = threat.getElementName();
            this.details = "";
        }
    }

    /**
     * IgnoreListImpl calls this for both ignore and unignore, even when the store change failed.
     */
    public static interface IgnoreListener {
        public void onIgnoreChanged(IgnoredThreat threat);
    }

    public void addListener(IgnoreListener l);

    public void removeListener(IgnoreListener l);
    /**
     * Ignores a threat.
     *
     * @param threat Threat to be ignored.
     *
     * @return <code>true</code> if the ignorance has been persisted; <code>false</code> o.w.
     */
    public boolean ignoreThreat(IgnoredThreat threat);

    /**
     * Remove ignored threat.
     *
     * @param threat Threat to be unignored.
     * @return <code>false</code> if this threat is not ignored, or failed to persist removal.
     */
    public boolean unignoreThreat(IgnoredThreat threat);

    /**
     * Scrubs all persisted data.
     */
    public void clearData();

    /**
     * Gets all threats currently ignored.
     *
     * @return All currently ignored threats.
     */
    public List<IgnoredThreat> getAllIgnored();

    /**
     * Checks if an infected object has been ignored.
     *
     * @param objId ID of the infected object.
     * @return <code>true</code> if the object is ignored; <code>false</code> o.w.
     */
    public boolean isIgnored(String objId);
}
