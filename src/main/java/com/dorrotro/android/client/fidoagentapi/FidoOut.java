/*
 * Carries the agent's reply to one request; FidoAgentApi checks fidoException first, then parses
 * fidoResponse as JSON.
 */
package com.dorrotro.android.client.fidoagentapi;

import com.google.gson.annotations.Expose;

import java.util.List;

public class FidoOut {
    @Expose
    public String discoveryData;
    @Expose
    public AppSDKException fidoException;
    @Expose
    public String fidoResponse;
    @Expose
    public String registrationID;
    @Expose
    public String responseParams;
    @Expose
    public List<String> syncedRegTokens;
}
