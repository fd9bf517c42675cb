package com.zenrivio.verizonoobe;

import com.zenrivio.oobe.BackgroundRegistrationError;

/**
 * Hears a silent registration: its start, then its result.
 */
public interface RegistrationListener {
    void onOobeRegistrationStarted();

    void onRegistrationResult(BackgroundRegistrationError.ResultCode result);
}
