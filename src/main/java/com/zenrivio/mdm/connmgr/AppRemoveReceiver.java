/*
 * Fans out package-removal broadcasts to the registered listeners. Listeners sit in a
 * copy-on-write list, so adding or removing one while onReceive iterates leaves the running loop
 * on its old snapshot.
 */
package com.zenrivio.mdm.connmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes ACTION_PACKAGE_REMOVED broadcasts on to its listeners with the removed package name.
 */
public class AppRemoveReceiver extends BroadcastReceiver {

    public interface AppRemoveListener {
        void onAppRemoved(String packageName);
    }

    private final List<AppRemoveListener> mListeners = new CopyOnWriteArrayList<AppRemoveListener>();

    public void registerListener(AppRemoveListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(AppRemoveListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) || data == null) {
            return;
        }
        for (AppRemoveListener listener : mListeners) {
            // For data "package:com.example.app" the scheme-specific part is "com.example.app". A
            // listener registered twice hears it twice, since registerListener does not check for
            // duplicates.
            listener.onAppRemoved(data.getSchemeSpecificPart());
        }
    }
}
