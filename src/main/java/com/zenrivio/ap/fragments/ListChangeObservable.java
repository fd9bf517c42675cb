package com.zenrivio.ap.fragments;

/**
 * An app list that tells its observer (the tabs' parent screen) when its items change.
 */
public interface ListChangeObservable {
    interface OnListChangeObserver {
        void onListChange(int count);
    }

    void setOnListChangeObserver(OnListChangeObserver observer);
}
