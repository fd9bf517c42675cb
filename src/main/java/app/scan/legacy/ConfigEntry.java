package app.scan.legacy;

/**
 * This class is used to represent a entry in the watch path configuration
 * 
 */
public class ConfigEntry {
    /**
     * The constructor always overwrites both fields, so these defaults are never seen by callers.
     */
    private String path = "";
    private boolean watched = false;

    /**
     * Ctr.
     * 
     * @param path A not null String that represents the path of a watched
     *            object.
     * @param watched The path is watched or not.
     */
    public ConfigEntry(String path, boolean watched) {
        this.path = path;
        this.watched = watched;
    }

    /**
     * Return the watch path
     * 
     * @return The watched path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Return the watched flag
     * 
     * @return True if the path content should be watched; False otherwise.
     */
    public boolean isWatched() {
        return watched;
    }
}
