package com.ixsarix.activities;

/**
 * What a running activation tells its screen: state changes, timeouts, countdown and messages.
 */
public interface DialogListener {

	void onStateChanged(int oldState, int newState);

	void onStateTimeout(int timeoutState);

	void onProgress(int value);

	void showMessage(String text, int duration);
}
