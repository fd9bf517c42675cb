package com.renratro.android.common.service.beans;

/**
 * Key of the device helper component that the secure lock turns off on unlock.
 */
public interface DeviceHelperBean
{
}
