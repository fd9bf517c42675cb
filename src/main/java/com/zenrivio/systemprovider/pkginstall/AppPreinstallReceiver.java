package com.zenrivio.systemprovider.pkginstall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the system's package verification broadcast (PACKAGE_NEEDS_VERIFICATION, sent to the
 * verifier agent before an install) and hands it to the registered listeners.
 */
public class AppPreinstallReceiver extends BroadcastReceiver {
    public interface OnPreinstallBroadcastListener {
        void onReceive(Context context, Intent intent);
    }

    private static final CopyOnWriteArrayList<OnPreinstallBroadcastListener> sListeners =
            new CopyOnWriteArrayList<OnPreinstallBroadcastListener>();

    public static void registerListener(OnPreinstallBroadcastListener listener) {
        sListeners.addIfAbsent(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (OnPreinstallBroadcastListener listener : sListeners) {
            listener.onReceive(context, intent);
        }
    }
}
