/*
 * Handles the result of publishing the health check message. A failed publish fails the shared
 * future with an exception that carries the error text. A successful publish leaves the future
 * untouched, so only another completer, such as the message callback, can finish it.
 */
package com.renratro.android.psscore.communication;

import android.util.Log;

import com.renratro.psscore.communication.MessageBus;
import com.renratro.psscore.utils.Callback;
import com.google.common.util.concurrent.SettableFuture;

class MessageBusHealthChecker$2 implements Callback<MessageBus.PublishResult> {

    final MessageBusHealthChecker outer;

    MessageBusHealthChecker$2(MessageBusHealthChecker outer, SettableFuture settableFuture) {
        this.outer = outer;
        this.promise = settableFuture;
    }

    final SettableFuture promise;

    @Override
    public void run(MessageBus.PublishResult result) {
        Log.w("MessageBusHealthChecker", "publish message callback");
        if (result.failed){
            promise.setException(new Exception((new StringBuilder()).append("pubnub publish ex: ").append(result.error).toString()));
        }
    }
}
