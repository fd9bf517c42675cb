package com.zenrivio.dialog;

/**
 * Hears the positive and negative buttons of a confirmation dialog.
 */
public interface ConfirmationDialogListener {
    void onPositiveClick();

    void onNegativeClick();
}
