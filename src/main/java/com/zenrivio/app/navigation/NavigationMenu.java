package com.zenrivio.app.navigation;

import com.zenrivio.app.drawer.DrawerBuilder;

/**
 * The navigation menu of the drawer.
 */
public final class NavigationMenu {

    private NavigationMenu() {
    }

    /** Hears a tap on one of its items. */
    public interface OnItemSelectedListener extends DrawerBuilder.OnItemSelectedListener {
    }
}
