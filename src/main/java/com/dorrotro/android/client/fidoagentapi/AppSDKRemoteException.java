package com.dorrotro.android.client.fidoagentapi;

/**
 * Checked exception that rebuilds a failure reported by a remote server. The cause has the same
 * type, so a remote cause chain can be rebuilt link by link.
 */
public class AppSDKRemoteException extends Exception {
    private final String mOriginalMessage;
    private final String mOriginalType;

    /**
     * This is an Exception that is thrown on the Remote Client
     * and encapsulates an Exception that occured on the Remote Server
     *
     * @param originalType    The type of exception that occured in the server (example AppSDKException / RuntimeException/ etc)
     * @param originalMessage The exception message of the original exception that occured in the server
     */
    AppSDKRemoteException(String originalType, String originalMessage, AppSDKRemoteException cause, StackTraceElement[] stackTraceElements) {
        // Joined with ":" and no spaces. A null message gives "Type:null", while
        // getOriginalMessage still returns null.
        super(originalType + ":" + originalMessage, cause);
        this.mOriginalMessage = originalMessage;
        this.mOriginalType = originalType;
        // Throwable.setStackTrace throws on a null array, so an empty trace is used instead.
        if (stackTraceElements == null) {
            stackTraceElements = new StackTraceElement[0];
        }
        setStackTrace(stackTraceElements);
    }

    /**
     * @return The type of exception that occurred on the server. This should not be null
     */
    public String getOriginalType() {
        return mOriginalType;
    }

    /**
     * @return The exception message of exception that occurred on the server this can be null
     */
    public String getOriginalMessage() {
        return mOriginalMessage;
    }
}
