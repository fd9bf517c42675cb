package com.renratro.android.pss.notification.models;

import java.io.Serializable;
import java.util.Date;

/**
 * In app notification (IAN) message.
 */
public class PssInAppNotificationMessage implements Serializable {
    /**
     * No serialVersionUID is declared, so field changes break deserializing earlier instances;
     * UserHasRead defaults to false.
     */
    public Date DateCreated;
    public String ChannelMessageId;
    public String ConversationMessageCategory;
    public String Headline;
    public String Message;
    public String Link;
    public String Params;
    public boolean UserHasRead;
    public String ShowFooter;
}
