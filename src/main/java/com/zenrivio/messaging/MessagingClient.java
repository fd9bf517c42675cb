package com.zenrivio.messaging;

/**
 * The app's push registration.
 */
public interface MessagingClient {
    /** A push registration was made once (it may have lost its token since). */
    boolean isRegistered();

    String getToken();

    void register();
}
