package com.zenrivio.sdk.vsm;

/**
 * Chooses how the scan SDK scans the objects of a request (the scan policies keep it).
 */
public interface ScanStrategy {
}
