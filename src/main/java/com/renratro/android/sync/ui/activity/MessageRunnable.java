package com.renratro.android.sync.ui.activity;

/**
 * Shows a message in the progress screen's sub header, in the given colour.
 */
final class MessageRunnable implements Runnable {
    private final AbstractSyncProgressActivity activity;
    private final String message;
    private final int color;

    MessageRunnable(AbstractSyncProgressActivity activity, String message, int color) {
        this.activity = activity;
        this.message = message;
        this.color = color;
    }

    @Override
    public void run() {
        activity.getSubHeaderTextView().setText(message);
        activity.getSubHeaderTextView().setTextColor(color);
    }
}
