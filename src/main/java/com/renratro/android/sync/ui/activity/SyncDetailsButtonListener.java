package com.renratro.android.sync.ui.activity;

import android.view.View;

/**
 * The progress screen's Sync details button: the screen that follows it (the last sync's counts).
 */
final class SyncDetailsButtonListener implements View.OnClickListener {
    private final AbstractSyncProgressActivity activity;

    SyncDetailsButtonListener(AbstractSyncProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.redirectToNextActivity();
    }
}
