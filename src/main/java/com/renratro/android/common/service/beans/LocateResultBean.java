package com.renratro.android.common.service.beans;

/**
 * Key of the program's own property service, started with the exchange.
 */
public interface LocateResultBean
{
}
