package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentRef;

/**
 * A fragment that tells an observer when it is hidden or shown.
 */
public interface HiddenChangeObservable {
    interface HiddenChangedObserver {
        void onHiddenChanged(FragmentRef fragment);
    }

    void setOnHiddenChangedObserver(HiddenChangedObserver observer);

    void setVisibility(int visibility);
}
