package com.renratro.android.mts.util;

/**
 * Told of each progress step of one scan: percent -1 waiting, 100 complete; detail is the file
 * or item being scanned, or null.
 */
public interface ScanListener {
	void onProgress(int percent, Object detail);
}
