package com.renratro.android.common.network.listener;

import android.content.Context;

/**
 * Runs when the device's connectivity is to be checked (the alarm receiver's wipe check).
 */
public interface ConnectivityListener
{
    void execute(Context context);
}
