package com.zenrivio.utils;

/**
 * A PIN screen's view of the wrong-PIN count: entry turned on or off, the text to show, a photo to take.
 */
public interface PinAttemptListener {
    void onPinEntryEnabled(boolean enabled);

    void onErrorMessage(CharSequence message);

    void onCaptureRequested(String reason);
}
