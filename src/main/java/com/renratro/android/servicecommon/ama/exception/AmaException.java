package com.renratro.android.servicecommon.ama.exception;

/**
 * A call to the account server that failed: the server's code and message, the operation
 * (-1 when the network could not be reached) and the cause.
 */
public class AmaException extends Exception
{
    private final int serverCode;
    private final String serverMessage;
    private final int operation;

    public AmaException(String message, int serverCode, String serverMessage, int operation, Throwable cause)
    {
        super(message, cause);
        this.serverCode = serverCode;
        this.serverMessage = serverMessage;
        this.operation = operation;
    }

    public int getServerCode()
    {
        return serverCode;
    }

    public String getServerMessage()
    {
        return serverMessage;
    }

    public int getOperation()
    {
        return operation;
    }
}
