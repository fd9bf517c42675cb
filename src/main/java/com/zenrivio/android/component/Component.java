package com.zenrivio.android.component;

/**
 * An item of the framework's XML list that the framework initializes at startup and resets on
 * a reset of the app's data.
 */
public interface Component {
    void initialize();

    void reset();

    default void onLowMemory() {
    }

    default void onConfigurationChanged() {
    }

    default String getName() {
        return getClass().getName();
    }
}
