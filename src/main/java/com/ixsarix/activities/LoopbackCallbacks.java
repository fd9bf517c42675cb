package com.ixsarix.activities;

/**
 * What a loopback page load tells its screen: its timeout, an error, its progress and a message,
 * each with the load's id.
 */
public interface LoopbackCallbacks {
	void onTimeout(int id);

	void onError(int id);

	void onProgress(int id, int duration);

	void onMessage(String message, int id);
}
