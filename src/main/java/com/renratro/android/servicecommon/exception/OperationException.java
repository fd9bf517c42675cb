package com.renratro.android.servicecommon.exception;

import com.renratro.android.util.exception.ServerUnavailableException;

/**
 * A server call (an acknowledgement, a location sync) that failed, with the operation the caller
 * is to take: 503 retry when the server is back, 1 drop the pending state, 2 re-send the acks,
 * 3 also re-send the locate result; -1 none (the data stays for the next try).
 */
public class OperationException extends Exception
{
    private final int operation;
    private final ServerUnavailableException serverUnavailableException;

    public OperationException(String message, Throwable cause)
    {
        this(message, -1, null, cause);
    }

    public OperationException(String message, int operation, ServerUnavailableException serverUnavailableException,
            Throwable cause)
    {
        super(message, cause);
        this.operation = operation;
        this.serverUnavailableException = serverUnavailableException;
    }

    public int getOperation()
    {
        return operation;
    }

    public ServerUnavailableException getServerUnavailableException()
    {
        return serverUnavailableException;
    }
}
