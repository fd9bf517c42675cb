package com.zenrivio.messaging;

/**
 * How often and when a failed push registration is tried again.
 */
public interface RetryPolicy {
    int getMaxAttempts();

    long getDelayMillis(int attempt);
}
