package com.renratro.android.common.gateway;

/**
 * The registration server gateway.
 */
public interface RegistrationGateway
{
}
