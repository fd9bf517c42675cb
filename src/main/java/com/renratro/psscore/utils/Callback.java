package com.renratro.psscore.utils;

/**
 * Code run with a result when it comes.
 */
public interface Callback<T>
{
    void run(T input);
}
