package com.zenrivio.actionbar;

/**
 * The action bar of an {@link ActionBarListener2} activity: its title (which these screens set with
 * setTitle) and its Up button, as {@link ActionBarActivityPlugin} sets them.
 */
public class ActionBarActivityPlugin2 extends ActionBarActivityPlugin {
}
