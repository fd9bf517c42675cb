package com.renratro.android.common.service.beans;

/**
 * Key of the service that fetches and runs the server's pending actions.
 */
public interface ServerActionBean
{
}
