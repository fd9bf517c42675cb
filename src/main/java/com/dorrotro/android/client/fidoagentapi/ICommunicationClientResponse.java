package com.dorrotro.android.client.fidoagentapi;

/**
 * Receives the answer to a request sent through an ICommunicationClient.
 */
public interface ICommunicationClientResponse {
    void onResponse(String parentId, Object response);

    void onError(String message);

    void onRemoveRequest();
}
