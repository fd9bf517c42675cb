/*
 * Declares the single call that injects the application object.
 */
package com.zenrivio.injection;

import com.zenrivio.verizon.VZApplicationWithDagger;

/**
 * The application's injection component.
 */
public interface AppComponent {
    void inject(VZApplicationWithDagger application);
}
