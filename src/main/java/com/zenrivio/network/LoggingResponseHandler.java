/*
 * Wraps another response handler so that each response is first logged through
 * CommonHttpClient.logResponse, keyed by the request's URI or its host. It is then passed to the
 * wrapped handler, whose result or exception is returned as it is.
 */
package com.zenrivio.network;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

import java.io.IOException;
import java.net.URI;

/**
 * Traces a response, like CommonHttpClient's own requests, before its handler reads it.
 */
class LoggingResponseHandler<T> implements ResponseHandler<T> {
    private final ResponseHandler<? extends T> mHandler;
    private final URI mUri;
    private final HttpHost mHost;

    LoggingResponseHandler(ResponseHandler<? extends T> handler, URI uri) {
        mHandler = handler;
        mUri = uri;
        mHost = null;
    }

    LoggingResponseHandler(ResponseHandler<? extends T> handler, HttpHost host) {
        mHandler = handler;
        mUri = null;
        mHost = host;
    }

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        // Each constructor sets only one of mUri and mHost, so a non-null URI picks the URI form
        // of logResponse and anything else falls to the host form.
        if (mUri != null) {
            CommonHttpClient.logResponse(mUri, response);
        } else {
            CommonHttpClient.logResponse(mHost, response);
        }
        return mHandler.handleResponse(response);
    }
}
