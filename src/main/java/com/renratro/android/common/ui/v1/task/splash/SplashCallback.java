package com.renratro.android.common.ui.v1.task.splash;

/**
 * Receives the result of the splash task on the main thread.
 */
public interface SplashCallback {
    void onSplashResult(SplashResult splashResult);
}
