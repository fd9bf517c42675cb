package com.renratro.android.common.activity.beans;

/**
 * Key of the component that retries a support registration that failed.
 */
public interface PssRegistrationBean
{
}
