package com.renratro.psscore.communication;

import com.renratro.psscore.utils.Callback;
import com.renratro.psscore.utils.CallbackCollector2;

import java.io.Closeable;

/**
 * Publish/subscribe over named channels: objects go out as JSON, and each subscriber gets the
 * messages of its channel converted to its own type.
 */
public interface MessageBus extends Closeable
{
    void connect();

    String getClientId();

    void publish(String channel, Object content, Callback<PublishResult> callback);

    <T> CallbackCollector2<ChannelMessage<T>> subscribe(String channel, Class<T> messageType) throws Exception;

    void unsubscribe(String channel);

    /** The outcome of a publish: failed with its error, or sent. */
    class PublishResult
    {
        public boolean failed;
        public String error;

        public PublishResult()
        {
        }

        public PublishResult(boolean failed, String error)
        {
            this.failed = failed;
            this.error = error;
        }
    }
}
