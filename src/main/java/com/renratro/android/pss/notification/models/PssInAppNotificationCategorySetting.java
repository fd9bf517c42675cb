package com.renratro.android.pss.notification.models;

import java.io.Serializable;

/**
 * Settings for a single category of in app notification messages.
 *
 * @see PssInAppNotificationPreferencesUpdate
 * @see PssInAppNotificationMessage
 */
public class PssInAppNotificationCategorySetting implements Serializable {
    /**
     * No serialVersionUID is declared, so adding, removing or retyping fields breaks reading
     * earlier serialized instances.
     */
    public String Name;
    public String DisplayName;
    public String Description;
    /**
     * In app notifications of this category are enabled.
     */
    public boolean IsNotificationEnabled;
}
