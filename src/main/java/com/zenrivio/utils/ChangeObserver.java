package com.zenrivio.utils;

/**
 * Told when the content it watches changed.
 */
public interface ChangeObserver {
    void onContentChanged();
}
