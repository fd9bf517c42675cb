package com.renratro.android.common.ui.v1.task.splash;

/**
 * The outcome of the splash task; an ERROR carries the server's description ("" when it gave none).
 */
public enum SplashResult {
    NEW_USER, RETURN_USER, LOGGED_IN, ERROR;

    private String description = "";

    public String getDescription() {
        return description;
    }

    SplashResult withDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }
}
