/*
 * Writes deleted or ignored threats to a persistent queue named HISTORYQUEUE. Each entry is a
 * four-string array, and both I/O failures are rethrown as AckQueueException.
 */
package com.renratro.android.verizon.vmsp.remediation;

import android.content.Context;

import com.gaborcselle.persistent.PersistentQueue;
import com.renratro.android.util.exception.AckQueueException;
import com.renratro.android.verizon.vmsp.activity.RemediationRecord;

import java.io.IOException;

/**
 * The threat history: each threat deleted or ignored, kept as {type, action, name, timestamp}.
 */
public final class ThreatEventWriter
{
    private ThreatEventWriter()
    {
    }

    public static PersistentQueue<String[]> getHistoryQueue(Context context) throws AckQueueException
    {
        try
        {
            // The queue is opened by name on every call. An open failure becomes an
            // AckQueueException carrying the cause.
            return PersistentQueue.open(context, "HISTORYQUEUE");
        }
        catch (IOException e)
        {
            throw new AckQueueException("Failed to open the history queue", e);
        }
    }

    public static void write(Context context, RemediationRecord remediation) throws AckQueueException
    {
        // Only dataType 1 gives "file" and only 2 gives "app"; any other value, for example 3 or
        // 0, gives "message". Likewise, actionCode 1 gives "delete" and every other code gives
        // "ignore".
        String type = remediation.dataType == 1 ? "file" : remediation.dataType == 2 ? "app" : "message";
        String action = remediation.actionCode == 1 ? "delete" : "ignore";
        try
        {
            // The timestamp is stored as its decimal string, so all four entries are strings.
            getHistoryQueue(context).add(new String[] { type, action, remediation.objectName,
                    String.valueOf(remediation.timestamp) });
        }
        catch (IOException e)
        {
            throw new AckQueueException("Failed to write the history", e);
        }
    }
}
