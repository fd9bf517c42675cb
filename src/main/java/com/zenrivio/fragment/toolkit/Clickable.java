package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentRef;

/**
 * A fragment that can be clicked, by the user or in code; an observer may take the click first.
 */
public interface Clickable {
    interface ClickObserver {
        /** @return true if the click is consumed. */
        boolean onClick(FragmentRef item);
    }

    void setOnClickObserver(ClickObserver observer);

    void click();

    boolean isClickable();
}
