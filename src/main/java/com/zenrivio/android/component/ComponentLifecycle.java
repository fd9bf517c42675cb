package com.zenrivio.android.component;

import com.zenrivio.android.framework.AppComponent;

/**
 * A named component that also hears of low memory.
 */
public interface ComponentLifecycle extends Component, AppComponent {
    void onLowMemory();
}
