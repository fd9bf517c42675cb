/*
 * Sends messages to named destinations, either tracked by a returned request id that can be
 * removed or waited on, or posted without one.
 */
package com.dorrotro.android.client.fidoagentapi;

/**
 * A channel to the FIDO agent.
 */
public interface ICommunicationClient {
    String[] getServiceModuleList(String discoveryData);

    long sendRequest(String destination, String message, Object r, ICommunicationClientResponse clientResponse);

    void postRequest(String destination, String message, Object r);

    void removeRequest(long requestId);

    void waitForResponse(long requestId);
}
