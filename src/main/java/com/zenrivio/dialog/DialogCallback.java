package com.zenrivio.dialog;

/**
 * Hears the button of a one-button dialog.
 */
public interface DialogCallback {
    void onButtonClicked();
}
