package com.renratro.android.servicecommon.ama.service.models;

/**
 * This class represents the model corresponding to a server-side response
 * of provisioning status request.
 *
 */
public class ProvisioningStatusResponseModel
{
    /**
     * Whether the app should provision.
     */
    public boolean ShouldProvision;

    /**
     * Whether the app should stop retrying on error.
     */
    public boolean ShouldStopRetrying;
}
