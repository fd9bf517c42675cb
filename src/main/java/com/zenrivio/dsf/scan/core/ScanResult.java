package com.zenrivio.dsf.scan.core;

/**
 * What a scan found for one object; an infected object is one.
 */
public interface ScanResult {
}
