/*
 * SDKException is a checked error that pairs an SDKFault category with a message and an optional
 * wrapped cause. getMessage, getLocalizedMessage and toString all return the stored message as
 * given.
 */
package com.zenrivio.android.salive;

public class SDKException extends Throwable  {

    public enum SDKFault {
        INVALID_PARAMETER,
        INVALID_MHR,
        INVALID_POLICY,
        INVALID_URL_RATING,
        SDK_NOT_INITIALIZED,
        SDK_NOT_REGISTERED,
        SDK_ALREADY_INITIALIZED,
        SDK_ALREADY_REGISTERED,
        SERIALIZE_SDKQUERYRESPONSE,
        DESERIALIZE_SDKQUERYRESPONSE,
        SDK_REGISTRATION_TIMEOUT,
        UNEXPECTED_EXCEPTION,
        INDEX_OUT_OF_RANGE,
        INVALID_PAGE_COLOR,
        INVALID_URL,
        INVALID_JSON,
        SERVER_UNAVAILABLE,
        INVALID_LOOKUP_TYPE,
        COULD_NOT_RESOLVE_URL_TARGET,
        MAX_QUERIES_EXCEEDED,
        INVALID_CONFIGURATION_FILE
    }

    /**
     * No arguments go to the Throwable constructor, so Throwable's own detail message and cause
     * stay unset. The values live only in these fields.
     */
    public SDKException(SDKFault fault, String message, Throwable innerException) {
        mFault = fault;
        mMessage = message;
        mInnerException = innerException;
    }

    @Override
    public String getMessage() {
        return this.mMessage;
    }

    @Override
    public String getLocalizedMessage() {
        return this.mMessage;
    }

    @Override
    public String toString() {
        // Returns just the message, without the class name that Throwable's default toString would
        // prepend.
        return this.mMessage;
    }

    private static final long serialVersionUID = -8115524250750301724L;

    private SDKFault mFault;
    private Throwable mInnerException;
    private String mMessage;

}
