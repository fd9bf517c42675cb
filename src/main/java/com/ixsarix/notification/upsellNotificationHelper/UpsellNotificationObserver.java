package com.ixsarix.notification.upsellNotificationHelper;

/**
 * Told when the upsell notification is shown and when it goes. An observer that just refreshes
 * from the licence can take both as onLicenseRefresh (shown) and onLicenseRefreshAlt (hidden).
 */
public interface UpsellNotificationObserver {
    default void onUpsellShown() {
        onLicenseRefresh();
    }

    default void onUpsellHidden() {
        onLicenseRefreshAlt();
    }

    default void onLicenseRefresh() {
    }

    default void onLicenseRefreshAlt() {
    }
}
