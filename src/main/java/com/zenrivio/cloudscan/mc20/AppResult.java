package com.zenrivio.cloudscan.mc20;

/**
 * The result of a cloud scan for one app.
 */
public class AppResult {
    public final AppReputation reputation;

    public AppResult(AppReputation reputation) {
        this.reputation = reputation;
    }
}
