package com.renratro.android.pss.notification.models;

import java.io.Serializable;
import java.util.List;

/**
 * Model describing the IAN preferences of a user account.
 *
 * @see PssInAppNotificationCategorySetting
 */
public class PssInAppNotificationPreferences implements Serializable {
    /**
     * Settings for each category, including details of the category and whether or not
     * notifications of that category are enabled.
     */
    public List<PssInAppNotificationCategorySetting> Categories;
}
