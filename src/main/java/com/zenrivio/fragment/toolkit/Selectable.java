package com.zenrivio.fragment.toolkit;

/**
 * An item of a list whose background shows its place in the list (a drawable level).
 */
public interface Selectable {
    void setBackgroundLevel(int level);
}
