package com.zenrivio.fragment.toolkit;

/**
 * An item that can be the selected one of its group.
 */
public interface Activatable {
    void setSelected(boolean selected);
}
