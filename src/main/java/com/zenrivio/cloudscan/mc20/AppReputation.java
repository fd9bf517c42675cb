package com.zenrivio.cloudscan.mc20;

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
}
