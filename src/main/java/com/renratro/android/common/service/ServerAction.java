package com.renratro.android.common.service;

import java.io.Serializable;

/**
 * A command from the server (by push) or by text message, queued for MessageProcessorService:
 * its queue id (what the acknowledgement names), the command, an error code it was queued with
 * (set when it is tried again) and its parameters.
 */
public class ServerAction implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final String queueId;
    private final String command;
    private final String unused;
    private final String errorCode;
    private final String macro;
    private boolean persistent;

    public ServerAction(String queueId, String command, String unused, String errorCode, String macro)
    {
        this.queueId = queueId;
        this.command = command;
        this.unused = unused;
        this.errorCode = errorCode;
        this.macro = macro;
    }

    public String getQueueId()
    {
        return queueId;
    }

    public String getCommand()
    {
        return command;
    }

    /** A retry carries the error code of the attempt that failed. */
    public boolean isRetry()
    {
        return errorCode != null && errorCode.length() > 0;
    }

    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }
}
