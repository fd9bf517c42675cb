package com.zenrivio.fragment.toolkit;

/**
 * An item that is shown as active while its group has a selection.
 */
public interface Dismissible {
    void setActivated(boolean activated);
}
