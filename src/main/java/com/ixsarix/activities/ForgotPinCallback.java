package com.ixsarix.activities;

/**
 * Told when the forgot-PIN prompt of a {@link ForgotPinHandler} has sent the PIN reset e-mail.
 */
public interface ForgotPinCallback {
    void onPinResetRequested();
}
