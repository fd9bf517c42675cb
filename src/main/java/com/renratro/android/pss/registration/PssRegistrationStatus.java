package com.renratro.android.pss.registration;

/**
 * Whether the device is registered with the support data service in this process.
 */
public class PssRegistrationStatus
{
    private volatile boolean registered;

    public void setRegistered(boolean registered)
    {
        this.registered = registered;
    }
}
