package com.zenrivio.dialog;

/**
 * Hears the two buttons of a confirmation dialog.
 */
public interface ConfirmationListener2 {
    void onPrimaryButtonClick();

    void onSecondaryButtonClick();
}
