package com.zenrivio.app.back;

/**
 * Something that can take over the back key (e.g. to close its drawer first).
 */
public interface DrawerController {
    boolean canHandleBack();

    void handleBack();
}
