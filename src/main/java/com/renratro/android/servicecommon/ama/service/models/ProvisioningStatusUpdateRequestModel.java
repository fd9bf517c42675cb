package com.renratro.android.servicecommon.ama.service.models;

/**
 * This class represents the server-side model to make a request for updating
 * provisioning status on the FUBU server.
 *
 */
public class ProvisioningStatusUpdateRequestModel
{
    /**
     * GCM registration id.
     */
    public String gcmRegistrationId;

    /**
     * Hashed hardware Id.
     */
    public String hardwareIdMd5;

    /**
     * Provisioning status.
     */
    public String provisioningStatus;
    
    /**
     * Application first open timestamp sent to the server.
     */
    public String applicationFirstOpenTimeStamp;

    /**
     * All values are stored as passed with no validation or formatting. The first-open timestamp
     * is a String, so its format is whatever the caller supplies.
     */
    public ProvisioningStatusUpdateRequestModel(String gcmRegistrationId, String hardwareIdMd5,
                                                String provisioningStatus, String applicationFirstOpenTimeStamp)
    {
        this.gcmRegistrationId = gcmRegistrationId;
        this.hardwareIdMd5 = hardwareIdMd5;
        this.provisioningStatus = provisioningStatus;
        this.applicationFirstOpenTimeStamp = applicationFirstOpenTimeStamp;
    }
}
