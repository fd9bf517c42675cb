/*
 * A single process-wide instance keeps the registered listeners and forwards each result passed to
 * its onActivityResult to all of them, in the order they were added.
 */
package com.zenrivio.activity;

import android.content.Intent;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;

/**
 * Hands every activity result of the app's activities to the listeners registered for them.
 */
public final class ActivityResultDispatcher {
    private static final ActivityResultDispatcher sInstance = new ActivityResultDispatcher();

    public interface Listener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private final SnapshotList<Listener> mListeners = new SnapshotArrayList<Listener>();

    public static ActivityResultDispatcher getInstance() {
        return sInstance;
    }

    public void addListener(Listener listener) {
        // Adding the same listener twice makes it hear each result twice; remove takes out one
        // entry.
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Looping over a copy lets listeners add or remove during dispatch; a listener removed
        // mid-loop still gets this result.
        for (Listener listener : mListeners.getSnapshot()) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
