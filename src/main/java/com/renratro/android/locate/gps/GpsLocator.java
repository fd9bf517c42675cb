package com.renratro.android.locate.gps;

import android.location.Criteria;

/**
 * Asks the location providers for fixes until stopped.
 */
public interface GpsLocator
{
    void start(Criteria parameters);

    void stop();
}
