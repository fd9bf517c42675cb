package com.zenrivio.android.framework;

/**
 * A component that can be looked up by name through {@link AppFramework#getComponent(String)}.
 */
public interface AppComponent {
    String getName();
}
