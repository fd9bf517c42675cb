package com.renratro.android.common.service.beans;

/**
 * Key of the location service that the boot starts.
 */
public interface LocationService
{
}
