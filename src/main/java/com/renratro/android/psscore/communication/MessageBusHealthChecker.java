package com.renratro.android.psscore.communication;

import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renratro.psscore.utils.Callback;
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
        testSubscription.addCallback(new HealthCheckMessageCallback(this, testSubscription, promise));
        messageBus.publish(channel, new HealthCheckMessage(), new PublishResultCallback(this, promise));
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

    /**
     * Receiving the health check message shows the bus delivers. The promise is completed with the
     * collector itself.
     */
    private static class HealthCheckMessageCallback implements Callback<ChannelMessage<MessageBusHealthChecker.HealthCheckMessage>> {

        final MessageBusHealthChecker outer;

        HealthCheckMessageCallback(MessageBusHealthChecker outer, CallbackCollector2 callbackCollector2, SettableFuture settableFuture) {
            this.outer = outer;
            this.testSubscription = callbackCollector2;
            this.promise = settableFuture;
        }

        final CallbackCollector2 testSubscription;

        final SettableFuture promise;

        @Override
        public void run(ChannelMessage<MessageBusHealthChecker.HealthCheckMessage> healthCheckMessageChannelMessage) {
            Log.w("MessageBusHealthChecker", "got health check message");
            // The collector is cleared before the promise is set, so whoever waits on the promise gets
            // it already cleared.
            testSubscription.clear();
            // SettableFuture keeps only its first completion, so later messages and a later publish
            // failure do not change the result.
            promise.set(testSubscription);
        }
    }

    /**
     * Publish result callback. Only a failure touches the promise; on success it stays pending until
     * the health check message arrives.
     */
    private static class PublishResultCallback implements Callback<MessageBus.PublishResult> {

        final MessageBusHealthChecker outer;

        PublishResultCallback(MessageBusHealthChecker outer, SettableFuture settableFuture) {
            this.outer = outer;
            this.promise = settableFuture;
        }

        final SettableFuture promise;

        @Override
        public void run(MessageBus.PublishResult result) {
            Log.w("MessageBusHealthChecker", "publish message callback");
            if (result.failed){
                // If the promise is already complete, setException does nothing and this failure is
                // not reported.
                promise.setException(new Exception((new StringBuilder()).append("pubnub publish ex: ").append(result.error).toString()));
            }
        }
    }
}
