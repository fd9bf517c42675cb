/*
 * Picks a push service for MessagingManager. Services are tried in collection order, skipping any
 * that is not available: first for a cached token, then for a fresh one with retries set by the
 * policy.
 */
package com.zenrivio.messaging;

import android.content.Context;

import java.util.Collection;

/**
 * Registers with the first available push service, trying again as the policy allows.
 */
public class RetryRegistrationStrategy {

    protected final Context context;
    private final RetryPolicy policy;

    public RetryRegistrationStrategy(Context context, RetryPolicy policy) {
        this.context = context.getApplicationContext();
        this.policy = policy;
    }

    public boolean canRegister(Collection<Message2> messages) {
        for (Message2 message : messages) {
            if (message.isServiceAvailable()) {
                return true;
            }
        }
        return false;
    }

    public MessageResult.Outcome getRegistration(Collection<Message2> messages) {
        for (Message2 message : messages) {
            if (message.isServiceAvailable()) {
                MessageResult.Outcome outcome = message.getCachedToken();
                if (outcome != null) {
                    return outcome;
                }
            }
        }
        return null;
    }

    public MessageResult.Outcome register(Collection<Message2> messages) throws Exception {
        // The failure thrown when no service is available or the collection is empty. Otherwise it
        // ends up holding the most recent fetch exception.
        Exception last = new Exception("SERVICE_NOT_AVAILABLE");
        for (Message2 message : messages) {
            if (!message.isServiceAvailable()) {
                continue;
            }
            for (int attempt = 0; attempt < policy.getMaxAttempts(); attempt++) {
                try {
                    return message.fetchToken();
                } catch (Exception e) {
                    last = e;
                    // With DefaultRetryPolicy this sleeps 1000, 2000 and 4000 ms after failed
                    // attempts 0, 1 and 2. It sleeps after the last attempt too, before moving on
                    // to the next service. An interrupt ends the whole call with
                    // InterruptedException.
                    Thread.sleep(policy.getDelayMillis(attempt));
                }
            }
        }
        throw last;
    }
}
