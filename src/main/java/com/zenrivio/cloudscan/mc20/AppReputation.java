package com.zenrivio.cloudscan.mc20;

import java.util.List;

/**
 * The cloud's verdict on an app: its rating and, for a known threat, what it is.
 */
public class AppReputation extends BaseReputation {

    public static class ThreatInfo {
        public int type = -1;
        public String name;
        public String variant;
    }

    public ThreatInfo threatInfo;

    public AppReputation(String pkgName) {
        super();
        this.pkgName = pkgName;
    }

    /** The app's category, its rating, and the notable, system and white-list flags (1 when set). */
    public String category;
    public int categoryRating;
    public String notableDesc;
    public int notableFlag;
    public int systemFlag;
    public int whiteListFlag;
    /** The ad libraries found in the app. */
    public List<AdLibrary> riskyLibs;

    public boolean hasCategory() {
        return category != null && category.length() > 0;
    }
}
