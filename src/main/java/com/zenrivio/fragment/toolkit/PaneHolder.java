package com.zenrivio.fragment.toolkit;

/**
 * Holder of the panes a scan entry fragment shows; ScanFragment keeps one per fragment.
 */
public class PaneHolder {
}
