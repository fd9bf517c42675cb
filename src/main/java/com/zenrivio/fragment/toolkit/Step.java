package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentRef;

/**
 * A step of a {@link FlowFragment}: executed in turn, it tells its listeners when it is finished.
 */
public interface Step {
    interface Listener {
        void onFinished(FragmentRef fragment);
    }

    void execute();

    void addListener(Listener listener);
}
