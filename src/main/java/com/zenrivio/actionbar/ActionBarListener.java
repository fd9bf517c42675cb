package com.zenrivio.actionbar;

/**
 * Marks an activity that runs its own action bar: it gets no ActionBarActivityPlugin.
 */
public interface ActionBarListener {
}
