package com.zenrivio.android.network;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The device's network: whether the active one meets a constraint, and connections through it.
 */
public interface NetworkManager {
    enum Constraint {
        Any,
        UnMetered
    }

    /**
     * Hears when a network that meets the registered constraint comes or goes.
     */
    interface NetworkObserver {
        void onNetworkAvailable();

        default void onNetworkUnavailable() {
        }
    }

    boolean isActiveNetworkSatisfied(Constraint constraint);

    HttpURLConnection openConnection(String url) throws IOException;
}
