/*
 * Waits for the framework to finish initializing, then feeds a receiver subclass two intents: a
 * plain broadcast, handled as it is, and an intent addressed to the postponer with another intent
 * under the postpone extra, which the receiver unwraps and handles as the inner intent.
 */
package com.zenrivio.framework;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.AppFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PostponableReceiverTest {

    /**
     * Holds only the last intent handleBroadcast received; each call overwrites it.
     */
    static class Receiver extends PostponableReceiver {
        Intent received;

        @Override
        protected void handleBroadcast(Context context, Intent intent) {
            received = intent;
        }
    }

    @Test
    public void afterInitializationABroadcastIsHandledAtOnceAndAPostponedOneIsUnwrapped() {
        Context app = RuntimeEnvironment.getApplication();
        // Blocks until initialized, so both calls take the after-initialization path named in the
        // test.
        AppFramework.getInstance(app).waitUntilInitialized();
        Receiver receiver = new Receiver();

        Intent direct = new Intent("test.action.DIRECT");
        receiver.onReceive(app, direct);
        assertEquals("test.action.DIRECT", receiver.received.getAction());

        // What the postponer sends again once the framework is up: its own intent with the
        // original inside.
        Intent original = new Intent("test.action.LATER");
        // Addressed to the postponer class, with the original carried under "mfe.postpone.intent".
        Intent postponed = new Intent(app, EventPostponer.class).putExtra("mfe.postpone.intent", original);
        receiver.onReceive(app, postponed);
        assertEquals("test.action.LATER", receiver.received.getAction());
    }
}
