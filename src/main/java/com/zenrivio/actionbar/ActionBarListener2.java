package com.zenrivio.actionbar;

/**
 * Marks an activity that gets the ActionBarActivityPlugin2.
 */
public interface ActionBarListener2 {
}
