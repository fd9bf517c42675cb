package com.renratro.android.common.gateway;

/**
 * The program's registration gateway.
 */
public class RegistrationGatewayImpl implements RegistrationGateway
{
}
