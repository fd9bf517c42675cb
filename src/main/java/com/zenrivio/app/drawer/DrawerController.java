package com.zenrivio.app.drawer;

/**
 * Something that holds a navigation drawer.
 */
public interface DrawerController {
    boolean isDrawerOpen();

    void closeDrawer();
}
