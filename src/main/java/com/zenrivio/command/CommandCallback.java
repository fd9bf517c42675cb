package com.zenrivio.command;

/**
 * Progress and result of a command run in the background.
 */
public interface CommandCallback {

	void onProgress(Integer progress);

	void onResult(Long result);
}
