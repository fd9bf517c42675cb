package com.zenrivio.messaging;

/**
 * Three attempts, the wait doubling from one second.
 */
public class DefaultRetryPolicy implements RetryPolicy {

    @Override
    public int getMaxAttempts() {
        return 3;
    }

    @Override
    public long getDelayMillis(int attempt) {
        return 1000L << attempt;
    }
}
