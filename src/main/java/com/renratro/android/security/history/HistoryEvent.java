package com.renratro.android.security.history;

import java.util.Date;

/**
 * One entry of the threat history: a threat deleted or ignored, and when.
 */
public class HistoryEvent
{
    public enum EventType
    {
        THREATDELETED, THREATIGNORED
    }

    private final String title;
    private final String description;
    private final EventType type;
    private final int id;
    private final String timestamp;

    public HistoryEvent(String title, String description, EventType type, int id, String timestamp)
    {
        this.title = title;
        this.description = description;
        this.type = type;
        this.id = id;
        this.timestamp = timestamp;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    /** The time of the event (the timestamp in ms); null when the timestamp is no time. */
    public Date getDate()
    {
        try
        {
            return new Date(Long.parseLong(timestamp));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
