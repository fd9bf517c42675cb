package com.renratro.android.servicecommon.services;

/**
 * The services shared by the program's parts, as registered with the service locator.
 */
public class CommonServices
{
}
