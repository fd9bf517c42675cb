package com.renratro.android.common.service.beans;

/**
 * Key of the service that takes the support data service's pushes (in-app notifications,
 * report queries).
 */
public interface PssGcmService
{
}
