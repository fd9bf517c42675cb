package com.zenrivio.activitystack;

/**
 * Which of the app's activities a clear removes.
 */
public enum StackScope {
    ALL
}
