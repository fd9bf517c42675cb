package com.renratro.android.security.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Events of one type taken from the EventQueue (their JSON texts), with the dispatcher that sends them.
 */
public class QueuedEvent implements java.io.Serializable
{
    private final EventDispatcher dispatcher;
    private final List<String> payload = new ArrayList<String>();

    public QueuedEvent(EventDispatcher dispatcher, String event)
    {
        this.dispatcher = dispatcher;
        payload.add(event);
    }

    public EventDispatcher getDispatcher()
    {
        return dispatcher;
    }

    public List<String> getPayload()
    {
        return payload;
    }

    public void addPayload(List<String> events)
    {
        payload.addAll(events);
    }

    // Retry queue
    public String getEventType()
    {
        return dispatcher.getEventType();
    }
}
