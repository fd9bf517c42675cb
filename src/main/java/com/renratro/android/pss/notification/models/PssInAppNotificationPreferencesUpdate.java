package com.renratro.android.pss.notification.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Model carrying changes to the IAN category preferences.
 */
public class PssInAppNotificationPreferencesUpdate implements Serializable {

    /**
     * Left null unless set. Categories below starts as an empty map, so entries can be added
     * directly.
     */
    public String AnonymousId;

    /**
     * Key is the category and the value tells whether
     * notifications of that category are enabled.
     */
    public Map<String, Boolean> Categories = new HashMap<>();
}
