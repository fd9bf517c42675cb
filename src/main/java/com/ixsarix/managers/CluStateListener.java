package com.ixsarix.managers;

/**
 * Told when the client update (licence refresh) changes state: 11 in progress, 12 failed, 13 done.
 */
public interface CluStateListener {
	void onCluStateChanged(int state);
}
