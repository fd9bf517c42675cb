/*
 * Builds an exception for a 503 reply only when the configuration flag handle_server_error is on
 * and the reply carries a Retry-After header, keeping the header values as raw strings. The
 * Header[] overload wraps the headers in ResponseHeaders and hands them to the second factory.
 * That factory returns null whenever no retry should be signalled, so callers must check the
 * result for null.
 */
package com.renratro.android.util.exception;

import com.renratro.android.util.rest.ResponseHeaders;
import com.renratro.psscore.utils.ConfigurationManager;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;

/**
 * {@code ServerUnavailableException} indicates that the server answered 503 and carries the
 * retry times it sent back.
 */
public class ServerUnavailableException extends ClientProtocolException {
    public final int httpErrorCode;
    public final String serverRetryTime;
    /**
     * Null when the reply had no Retry-After-Randomize header.
     */
    public final String randomRetryTime;

    public ServerUnavailableException(int httpErrorCode, String serverRetryTime, String randomRetryTime) {
        this.httpErrorCode = httpErrorCode;
        this.serverRetryTime = serverRetryTime;
        this.randomRetryTime = randomRetryTime;
    }

    public static ServerUnavailableException createIfDeviceShouldRetry(int status,
                                                                      Header[] headers){
        ResponseHeaders responseHeaders = new ResponseHeaders(headers);
        return createIfDeviceShouldRetry(status, responseHeaders);
    }

    public static ServerUnavailableException createIfDeviceShouldRetry(int status,
                                                                      ResponseHeaders responseHeaders) {
        // Defaults to false when the flag is absent, so 503 replies are never turned into this
        // exception unless the flag is configured.
        boolean handleServerError = ConfigurationManager.getInstance().get("handle_server_error", Boolean.class, false);
        if (handleServerError && status == 503) {
            Header serverRetryTime = responseHeaders.getHeader("Retry-After");
            Header randomRetryTime = responseHeaders.getHeader("Retry-After-Randomize");

            // Retry-After-Randomize is optional: a 503 with Retry-After 120 and no randomize
            // header yields serverRetryTime "120" and randomRetryTime null. Without Retry-After,
            // null is returned even when the randomize header is present.
            if (serverRetryTime != null) {
                if (randomRetryTime != null) {
                    return new ServerUnavailableException(status, serverRetryTime.getValue(), randomRetryTime.getValue());
                }
                return new ServerUnavailableException(status, serverRetryTime.getValue(), null);
            }
        }

        return null;
    }
}
