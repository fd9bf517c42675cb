package com.zenrivio.preference;

import android.preference.PreferenceManager;

import java.lang.reflect.Method;

/**
 * The preference manager's activity-destroy listeners, which the platform keeps out of its public
 * API: reached by reflection; where they cannot be reached, nothing is registered.
 */
final class PreferenceManagerCompat {
    private PreferenceManagerCompat() {
    }

    static void registerOnActivityDestroyListener(PreferenceManager manager,
            PreferenceManager.OnActivityDestroyListener listener) {
        call(manager, "registerOnActivityDestroyListener", listener);
    }

    static void unregisterOnActivityDestroyListener(PreferenceManager manager,
            PreferenceManager.OnActivityDestroyListener listener) {
        call(manager, "unregisterOnActivityDestroyListener", listener);
    }

    private static void call(PreferenceManager manager, String name, PreferenceManager.OnActivityDestroyListener listener) {
        if (manager == null) {
            return;
        }
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, PreferenceManager.OnActivityDestroyListener.class);
            m.setAccessible(true);
            m.invoke(manager, listener);
        } catch (ReflectiveOperationException e) {
            // not reachable on this platform: the dialog is then dismissed only by its own buttons
        }
    }
}
