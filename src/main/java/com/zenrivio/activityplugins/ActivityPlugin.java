package com.zenrivio.activityplugins;

/**
 * Marks an activity that shows no notifications menu (see NotificationsMenuPluginFactory).
 */
public interface ActivityPlugin {

    /** The packages the screen is about; none by default. */
    default java.util.List<String> getRelatedPackages() {
        return null;
    }

    /** The content types the screen is about; none by default. */
    default java.util.List<String> getContentTypes() {
        return null;
    }
}
