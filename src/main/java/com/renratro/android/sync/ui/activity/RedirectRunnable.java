package com.renratro.android.sync.ui.activity;

/**
 * Leaves the progress screen for the screen that follows it.
 */
final class RedirectRunnable implements Runnable {
    private final AbstractSyncProgressActivity activity;

    RedirectRunnable(AbstractSyncProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.redirectToNextActivity();
        }
    }
}
