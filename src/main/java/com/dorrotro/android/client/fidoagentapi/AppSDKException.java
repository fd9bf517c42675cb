/*
 * Unchecked exception that carries a ResultType with the usual message and cause, plus optional
 * JSON detail attached after construction.
 */
package com.dorrotro.android.client.fidoagentapi;

import com.google.gson.JsonObject;

public class AppSDKException extends RuntimeException {
    private final ResultType mResultType;
    private JsonObject mAdditionalData = null;

    public AppSDKException(ResultType resultType, String message) {
        // The message is the result type name, then " : ", then the text. Constructors without
        // text use the name alone.
        super(resultType.name() + " : " + message);
        mResultType = resultType;
    }

    public AppSDKException(ResultType resultType, Throwable cause) {
        super(resultType.name(), cause);
        mResultType = resultType;
    }

    public AppSDKException(ResultType resultType, String message, Throwable cause) {
        super(resultType.name() + " : " + message, cause);
        mResultType = resultType;
    }

    public AppSDKException(ResultType resultType) {
        super(resultType.name());
        mResultType = resultType;
    }

    public JsonObject getAdditionalData() {
        return mAdditionalData;
    }

    public ResultType getResultType() {
        return mResultType;
    }

    /**
     * Returns this so a throw site can attach data inline. The data stays null unless this is
     * called.
     */
    public AppSDKException setAdditionalData(JsonObject additionalData) {
        this.mAdditionalData = additionalData;
        return this;
    }
}
