package com.zenrivio.utils;

/**
 * Whether the main scan screen has been shown (set when it resumes).
 */
public final class ScanScreenState {
    public static volatile boolean isVisible = false;

    private ScanScreenState() {
    }
}
