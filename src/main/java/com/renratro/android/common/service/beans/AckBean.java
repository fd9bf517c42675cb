package com.renratro.android.common.service.beans;

/**
 * Key of the receiver that sends the acks of server actions once the network is back.
 */
public interface AckBean
{
}
