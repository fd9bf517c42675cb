package com.renratro.psscore.utils;

/**
 * Stops something that repeats.
 */
public interface UtcTimesToken
{
    void stop();
}
