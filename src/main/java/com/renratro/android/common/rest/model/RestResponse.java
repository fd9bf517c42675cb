/*
 * Two flags set once in the constructor and only read afterwards; ProvisioningRequestTask builds
 * (true, provisioned) from a server answer and (false, false) on an error.
 */
package com.renratro.android.common.rest.model;

/**
 * The account server's answer to a provisioning (self-heal) request.
 */
public class RestResponse
{
    private final boolean successful;
    private final boolean provisioned;

    public RestResponse(boolean successful, boolean provisioned)
    {
        this.successful = successful;
        this.provisioned = provisioned;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public boolean isProvisioned()
    {
        return provisioned;
    }
}
