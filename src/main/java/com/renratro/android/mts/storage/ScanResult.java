package com.renratro.android.mts.storage;

/**
 * Free and total bytes of the internal and external storage found by the last scan (0 when not
 * scanned or absent).
 */
public class ScanResult {
	public long internalFree;
	public long internalTotal;
	public long externalFree;
	public long externalTotal;

	// Read by the storage screen.
	public long getTotalBytes() {
		return internalTotal + externalTotal;
	}

	public long getFreeBytes() {
		return internalFree + externalFree;
	}
}
