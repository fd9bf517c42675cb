package com.ixsarix.mmsevent;

/**
 * The app-wide events that screens post to each other through the {@link EventBus}.
 */
public enum Event {
    /** The main screen is ready for the privacy (data consent) UI. */
    PRIVACY_UI,
    /** The device discovery step may run (the consent UI is done or not shown). */
    DEVICE_DISCOVERY,
    /** The MLS promotion banner may show. */
    MLS_BANNER
}
