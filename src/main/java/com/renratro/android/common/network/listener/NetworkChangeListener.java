package com.renratro.android.common.network.listener;

import android.content.Context;

/**
 * Runs when the network has changed (the alarm receiver's network check).
 */
public interface NetworkChangeListener
{
    void execute(Context context);
}
