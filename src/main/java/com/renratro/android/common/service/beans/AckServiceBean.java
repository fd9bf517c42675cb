package com.renratro.android.common.service.beans;

/**
 * Key of the service that sends the acknowledgements of server actions.
 */
public interface AckServiceBean
{
}
