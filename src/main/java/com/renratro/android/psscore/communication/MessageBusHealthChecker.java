package com.renratro.android.psscore.communication;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renratro.psscore.communication.ChannelMessage;
import com.renratro.psscore.communication.MessageBus;
import com.renratro.psscore.utils.CallbackCollector2;

/**
 * Checks that a channel delivers: subscribes to it, publishes a health check message on it and
 * completes when that message comes back (or fails when the publish fails).
 */
public class MessageBusHealthChecker
{
    private final MessageBus messageBus;
    private CallbackCollector2<ChannelMessage<HealthCheckMessage>> testSubscription;

    public MessageBusHealthChecker(MessageBus messageBus)
    {
        this.messageBus = messageBus;
    }

    public ListenableFuture<Object> checkChannelHealth(String channel) throws Exception
    {
        SettableFuture<Object> promise = SettableFuture.create();
        testSubscription = messageBus.subscribe(channel, HealthCheckMessage.class);
        testSubscription.addCallback(new MessageBusHealthChecker$1(this, testSubscription, promise));
        messageBus.publish(channel, new HealthCheckMessage(), new MessageBusHealthChecker$2(this, promise));
        return promise;
    }

    /** Stops listening for the health check message. */
    public void close()
    {
        if (testSubscription != null)
        {
            testSubscription.clear();
        }
    }

    /** The message the check publishes; it carries the time it was sent. */
    public static class HealthCheckMessage
    {
        public long HealthCheckTime = System.currentTimeMillis();
    }
}
