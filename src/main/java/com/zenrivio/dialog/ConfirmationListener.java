package com.zenrivio.dialog;

/**
 * Hears the single button of a primary dialog.
 */
public interface ConfirmationListener {
    void onPositiveButtonClick();
}
