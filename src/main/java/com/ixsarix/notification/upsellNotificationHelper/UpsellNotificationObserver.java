package com.ixsarix.notification.upsellNotificationHelper;

/**
 * Told when the upsell notification is shown and when it goes.
 */
public interface UpsellNotificationObserver {
    void onUpsellShown();

    void onUpsellHidden();
}
