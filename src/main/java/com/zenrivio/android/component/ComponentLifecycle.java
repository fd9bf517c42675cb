package com.zenrivio.android.component;

import com.zenrivio.android.framework.AppComponent;

/**
 * A named component that also hears of low memory and of a change of locale.
 */
public interface ComponentLifecycle extends Component, AppComponent {
    void onLowMemory();

    String getName();

    default void onLocaleChanged() {}
}
