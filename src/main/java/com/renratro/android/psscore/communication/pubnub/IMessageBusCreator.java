/*
 * Factory contract whose create builds a MessageBus and may throw any Exception.
 */
package com.renratro.android.psscore.communication.pubnub;

import com.renratro.psscore.communication.MessageBus;

public interface IMessageBusCreator
{
    MessageBus create() throws Exception;
}
