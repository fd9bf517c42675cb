package com.renratro.android.servicecommon.ama.service.models;

/**
 * This class represents the server-side model to make a request for provisioning
 * status on the FUBU server.
 *
 */
public class ProvisioningStatusRequestModel
{
	/**
	 *GCM registration Id.
	 */
	public String GcmRegistrationId;

    /**
     *Unique Hardware Id for platform being installed on like Android, iPhone, etc.
     */
    public String HardwareId;

    /**
     *Marketing Name of the Android device
     */
    public String Vendor;
	  
    /**
     *Machine Model Number of the Android device
     */
    public String DeviceModel;
    /**
	 *Phone number of its user.
	 */
	public String PhoneNumber;

    /**
     *The time elapsed since last boot in milliseconds.
     */
    public long TimeSinceBootInMillis;

    /**
     * Check if app is installed as system app.
     */
    public boolean IsSystemApp;

    /**
     * App version from which this app is upgraded.
     */
    public String UpgradedFromVersion;

    /**
     * Auto provisioning status.
     */
    public String LastAutoProvisionStatus;
}
