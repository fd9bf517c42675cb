package com.zenrivio.activityplugins;

/**
 * Marks an activity that shows no notifications menu (see NotificationsMenuPluginFactory).
 */
public interface ActivityPlugin {
}
