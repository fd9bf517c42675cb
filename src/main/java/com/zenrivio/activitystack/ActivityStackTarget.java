package com.zenrivio.activitystack;

/**
 * Where ActivityStackLauncher.launch leaves the user once the app's tasks are cleared: the home
 * screen (DEFAULT), the app's own start (ROOT), or nowhere new (CLEAR).
 */
public enum ActivityStackTarget {
    DEFAULT,
    ROOT,
    CLEAR
}
