/*
 * In-app notification contract: user and id, style, and display, collapse and dismiss operations.
 */
package com.cybemex.engage;

import java.util.UUID;

public interface InAppNotification {
    UUID getUserId();
    String getId();
    Constants.Engage.InAppStyle getType();
    void dismiss(String taskId);
    boolean collapse(String taskId, boolean isTimeOut);
    void display();
}
