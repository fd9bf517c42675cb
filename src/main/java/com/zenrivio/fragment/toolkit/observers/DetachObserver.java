package com.zenrivio.fragment.toolkit.observers;

import com.zenrivio.fragment.FragmentRef;

/**
 * Told of events of the fragments it hosts.
 */
public interface DetachObserver {
    void onFragmentEvent(FragmentRef fref);
}
