/*
 * Turns a server-sent event stream into events, one text line per call to line. The data, id and
 * event fields build up the pending event until a blank line ends it. A finished event goes to the
 * handler with the latest event id. The id persists across events, while the event name and data
 * are cleared after each dispatch.
 */
package com.evdedex.mobile.android.networking.chat;

import com.evdedex.mobile.android.LPMobileLog;

/**
 * Parses the chat's server-sent event stream line by line ("id:", "event:", "data:"; a blank
 * line ends an event) and hands each event to the handler.
 */
public class ChatEventStreamParser
{
    private final EventSourceHandler handler;
    private final ChatConnectionHandler connectionHandler;
    private String lastEventId;
    private String eventName;
    private StringBuilder data = new StringBuilder();

    public ChatEventStreamParser(EventSourceHandler handler, ChatConnectionHandler connectionHandler)
    {
        this.handler = handler;
        this.connectionHandler = connectionHandler;
    }

    /**
     * Expects a non-null line with its line ending removed.
     */
    public void line(String line)
    {
        if (line.isEmpty())
        {
            dispatch();
            return;
        }
        // A line starting with a colon is a comment in the stream format and is skipped.
        if (line.startsWith(":"))
        {
            return;
        }
        int colon = line.indexOf(':');
        // A line with no colon is a field name with an empty value. For example "data" adds an
        // empty line to the data.
        String field = colon < 0 ? line : line.substring(0, colon);
        String value = colon < 0 ? "" : line.substring(colon + 1);
        // Only one leading space is removed, so "data:  x" keeps " x".
        if (value.startsWith(" "))
        {
            value = value.substring(1);
        }
        if ("data".equals(field))
        {
            // Several data lines are joined with newlines: "data: a" then "data: b" gives "a\nb".
            if (data.length() > 0)
            {
                data.append('\n');
            }
            data.append(value);
        }
        else if ("id".equals(field))
        {
            // The id is not cleared after dispatch, so later events carry the last id seen. Fields
            // other than data, id and event are ignored.
            lastEventId = value;
        }
        else if ("event".equals(field))
        {
            eventName = value;
        }
    }

    private void dispatch()
    {
        // A blank line with no data dispatches nothing, but it still drops the event name.
        if (data.length() == 0)
        {
            eventName = null;
            return;
        }
        SSEInputEvent event = new SSEInputEvent();
        event.lastEventId = lastEventId;
        event.event = eventName;
        event.data = data.toString();
        // The buffers are reset before the handler runs, so an exception inside the handler cannot
        // leave data behind for the next event.
        data = new StringBuilder();
        eventName = null;
        try
        {
            handler.onMessage(event);
        }
        catch (Exception e)
        {
            // Handler failures are logged and not rethrown, so parsing of later lines goes on.
            LPMobileLog.e(e);
        }
    }
}
