package com.renratro.psscore.utils;

/**
 * Callbacks gathered to run on each result; cleared, none runs any more.
 */
public interface CallbackCollector2<T>
{
    CallbackCollector2<T> addCallback(Callback<T> callback);

    void clear();
}
