package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentRef;

/**
 * A task whose end can be heard.
 */
public interface TaskObservable {
    interface Listener {
        void onTaskFinished(FragmentRef fragment);
    }

    void addListener(Listener listener);
}
