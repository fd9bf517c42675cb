/*
 * Handles health check messages arriving on the message bus. Each call logs, calls clear on the
 * subscription collector and completes the shared future with that collector, so anyone waiting on
 * the future learns that a message came through. A later call tries to set a future that is
 * already complete, and SettableFuture ignores it.
 */
package com.renratro.android.psscore.communication;

import android.util.Log;

import com.renratro.psscore.communication.ChannelMessage;
import com.renratro.psscore.utils.Callback;
import com.renratro.psscore.utils.CallbackCollector2;
import com.google.common.util.concurrent.SettableFuture;

class MessageBusHealthChecker$1 implements Callback<ChannelMessage<MessageBusHealthChecker.HealthCheckMessage>> {

    final MessageBusHealthChecker outer;

    MessageBusHealthChecker$1(MessageBusHealthChecker outer, CallbackCollector2 callbackCollector2, SettableFuture settableFuture) {
        this.outer = outer;
        this.testSubscription = callbackCollector2;
        this.promise = settableFuture;
    }

    final CallbackCollector2 testSubscription;

    final SettableFuture promise;

    @Override
    public void run(ChannelMessage<MessageBusHealthChecker.HealthCheckMessage> healthCheckMessageChannelMessage) {
        Log.w("MessageBusHealthChecker", "got health check message");
        // clear runs before the future completes, so code resuming on the future gets a collector
        // that has already been cleared.
        testSubscription.clear();
        promise.set(testSubscription);
    }
}
