package com.zenrivio.cloudscan.mc20;

/**
 * The cache of app reputations, each kept for the time-to-live of its rating.
 */
public interface ReputationStore {
    long getUnknownTtl();

    long getGoodTtl();

    long getRiskyTtl();

    /** The cached reputation, or null when there is none or it expired. */
    AppReputation getAppReputation(String pkgName);

    void putAppReputation(AppReputation reputation);

    String getLocale();

    void clear();
}
