package app.manager;

import java.util.List;

/**
 * Manager to retrieve and persist trusted apps.
 */
public interface TrustedAppsStore {
    /**
     * The callback carries no details, so a listener must read getAllTrusted again to see what
     * changed.
     */
    public static interface TrustedAppListener {
        public void onTrustedAppChange();
    }

    /**
     * Representation of a trusted app.
     */
    public static class TrustedApp {
        /**
         * The package name is the key that delete and isTrusted look up. The signature is stored
         * next to it.
         */
        public String packageName;

        public String signature;

        /**
         * Neither argument is checked, so null values are stored as given.
         */
        public TrustedApp(String packageName, String signature) {
            this.packageName = packageName;
            this.signature = signature;
        }
    }

    /**
     * Scrubs all persisted data.
     */
    public void clearData();

    /**
     * Adds a new trusted app.
     *
     * @param app The trusted app.
     * @return <code>true</code> on success; <code>false</code> o.w.
     */
    public boolean addTrustedApp(TrustedApp app);

    /**
     * Gets all trusted apps currently.
     *
     * @return A list of trusted apps.
     */
    public List<TrustedApp> getAllTrusted();

    /**
     * Deletes a trusted app by its package name.
     *
     * @param packageName Package name of trusted app.
     * @return <code>true</code> on success; <code>false</code> o.w.
     */
    public boolean delete(String packageName);

    /**
     * Checks if an app is trusted.
     *
     * @param packageName Package name of the app.
     * @return <code>true</code> if the app is trusted; <code>false</code> o.w.
     */
    public boolean isTrusted(String packageName);

    /**
     * Adds a listener to be notified of trusted apps changes.
     *
     * @param l Trusted Application Listener to add.
     */
    public void addListener(TrustedAppListener l);

    /**
     * Removes a specified listener.
     *
     * @param l Trusted Application Listener to remove.
     */
    public void removeListener(TrustedAppListener l);
}
