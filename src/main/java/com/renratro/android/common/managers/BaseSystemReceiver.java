package com.renratro.android.common.managers;

import android.content.BroadcastReceiver;

/**
 * Receives android system broadcasts
 */
public abstract class BaseSystemReceiver extends BroadcastReceiver {
}
