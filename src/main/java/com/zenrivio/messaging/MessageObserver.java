package com.zenrivio.messaging;

import android.os.Bundle;

/**
 * Hears the push messages and the registrations that the messaging manager dispatches.
 */
public interface MessageObserver {
    void onMessage(String id, Bundle data);

    void onRegistered(String service, String token);
}
