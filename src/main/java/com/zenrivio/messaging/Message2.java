package com.zenrivio.messaging;

/**
 * A push messaging service (one per provider) that the messaging manager registers with.
 */
public interface Message2 {
    String getServiceName();

    boolean isServiceAvailable();

    /** The registration kept from before, or null. */
    MessageResult.Outcome getCachedToken();

    /** Asks the provider for a registration. */
    MessageResult.Outcome fetchToken() throws Exception;

    void release();
}
