package com.renratro.android.pss.notification.models;

import java.io.Serializable;
import java.util.List;

/**
 * Model that corresponds to the results from an in app notification search.
 */
public class PssInAppNotificationSearchResult implements Serializable {
    /**
     * Defaults to zero and is not derived from Result's size here.
     */
    public int TotalNotificationsCount;

    public boolean IsAllNotificationsCategoriesDisabled;

    public List<PssInAppNotificationMessage> Result;
}
