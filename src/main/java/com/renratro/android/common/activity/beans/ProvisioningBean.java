package com.renratro.android.common.activity.beans;

/**
 * Key of the screen shown when provisioning failed.
 */
public interface ProvisioningBean
{
}
