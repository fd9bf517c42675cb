package com.elmetor.analytics.framework.beatbox;

/**
 * A job that runs when its alarm fires.
 */
public interface IBeat {
    boolean beat();
}
