package com.renratro.android.sync.ui.activity;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

/**
 * Starts a row's rotating arrows (the animation list set as the view's background).
 */
final class SpinnerRunnable implements Runnable {
    private final Activity activity;
    private final ImageView spinner;

    SpinnerRunnable(Activity activity, ImageView spinner) {
        this.activity = activity;
        this.spinner = spinner;
    }

    @Override
    public void run() {
        if (!activity.isFinishing() && spinner.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) spinner.getBackground()).start();
        }
    }
}
