/*
 * Bridges the MessageBus interface onto a Pubnub client. Outgoing objects are split by a
 * PubnubMessagePackager into fragments that are published one by one. Incoming fragments are
 * gathered by a PubnubMessageCollector until a whole message can be rebuilt into a
 * ChannelEnvelope, which is then offered to every subscriber of that channel. The per-channel
 * subscriber lists in channelCallbackCollectors are read and changed only from tasks on the
 * single-thread mCallbackCollectorExecutor, so those changes happen one at a time, while
 * subscriber handlers run on mMessagExecutor. The Pubnub subscription and its empty list are
 * created by the first subscribe for a channel, and close shuts the client down, runs the dispose
 * actions and then stops both executors.
 */
package com.renratro.android.psscore.communication.pubnub;

import android.os.AsyncTask;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;
import com.renratro.psscore.communication.ChannelEnvelope;
import com.renratro.psscore.communication.ChannelMessage;
import com.renratro.psscore.communication.MessageBus;
import com.renratro.psscore.communication.MessageBus.PublishResult;
import com.renratro.psscore.utils.CallbackCollector;
import com.renratro.psscore.utils.CallbackCollector2;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.a.a.a.a.g.a_2;
import org.json.JSONException;

public class PubnubMessageBus implements MessageBus, Closeable {
    /**
     * Actions run by close after the Pubnub client is shut down, in the order setOnDispose added
     * them.
     */
    private ArrayList<a_2> mOnDisposeActions;

    public void setOnDispose(a_2 onDispose) {
        this.mOnDisposeActions.add(onDispose);
    }

    static final Logger logger = LoggerFactory.getLogger(PubnubMessageBus.class);
    /**
     * A channel counts as subscribed once subscribeToChannel has put its list into the map;
     * unsubscribe removes the entry, so a later subscribe subscribes with Pubnub again.
     */
    private boolean isSubscribed(String channel) {
        return channelCallbackCollectors.containsKey(channel);
    }
    Pubnub mPubnub;
    /**
     * Single thread: dispatching a message and adding or removing subscribers are all queued here,
     * so a subscriber list is never read and changed at the same moment.
     */
    ExecutorService mCallbackCollectorExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the subscriber handlers, so a slow handler does not hold up dispatch of later messages.
     */
    ExecutorService mMessagExecutor = Executors.newCachedThreadPool();
    ConcurrentHashMap<String, List<ChannelMessageCallbackCollector<?>>> channelCallbackCollectors = new ConcurrentHashMap<>();
    PubnubMessagePackager mPackager = new PubnubMessagePackager();
    /**
     * The collector gets the same packager instance that publish uses to pack, so unpacking
     * mirrors packing.
     */
    PubnubMessageCollector mCollector = new PubnubMessageCollector(mPackager);


    public PubnubMessageBus(Pubnub pubnub) {
        mOnDisposeActions = new ArrayList<>();
        mPubnub = pubnub;
    }



    private void subscribeToChannel(String channel) throws PubnubException {
        mPubnub.subscribe(channel, new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                // The raw payload is the JSON of one fragment; it is parsed with Gson and handed
                // to the typed overload below.
                SplittedPubnubMessage splittedPubnubMessage = new Gson().fromJson(message.toString(),SplittedPubnubMessage.class);
                this.successCallback(channel,splittedPubnubMessage);
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                super.errorCallback(channel, error);
            }

            public void successCallback(final String channel, final SplittedPubnubMessage receivedMessage) {

                // Fragments can arrive in any order; nothing is dispatched until the stored
                // fragment count for this Id reaches TotalMessages.
                mCollector.collect(receivedMessage);
                if (mCollector.hasFullMessage(receivedMessage.Id) == false)
                    return;

                final ChannelEnvelope envelope = new ChannelEnvelope();

                try {
                    envelope.messageId = receivedMessage.Id;
                    // Extracted as a JsonElement so each subscriber can later convert it to its
                    // own message type.
                    envelope.messageJson = mCollector.extractMessage(receivedMessage.Id, JsonElement.class);
                    envelope.channelName = channel;
                } catch (Exception e2) {
                    logger.error("Error extracting message from PubNub", e2);
                    return;
                }
                mCallbackCollectorExecutor.execute(new Runnable() {
                    public void run() {
                        // The lookup runs on the single executor thread, so it sees every add or
                        // remove that was queued before this task.
                        final List<ChannelMessageCallbackCollector<?>> callbackCollectors = channelCallbackCollectors.get(channel);
                        if (callbackCollectors != null) {
                            for (final ChannelMessageCallbackCollector<?> callbackCollector : callbackCollectors) {
                                final ChannelMessage<?> message;
                                try {
                                    // A subscriber whose type does not match the JSON is skipped;
                                    // the other subscribers still receive the message.
                                    message = ChannelMessage.From(envelope, callbackCollector.getMessageType());
                                } catch (JsonSyntaxException e) {
                                    continue;
                                }
                                try {
                                    // Failures are logged so one bad subscriber does not stop the
                                    // loop; run itself only hands the message to mMessagExecutor.
                                    callbackCollector.run(message);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    logger.error("Error dispatching callback for type " + callbackCollector.getMessageType().getName(), e2);
                                }
                            }
                        }
                    }
                });
            }
        });
        try {
            // Waits until the empty list is in the map, so the add that subscribe queues next
            // finds it; exceptions from the wait are ignored.
            mCallbackCollectorExecutor.submit(new Runnable() {
                public void run() {
                    channelCallbackCollectors.put(channel, new ArrayList<ChannelMessageCallbackCollector<?>>());// in current thread context. no concurrency issues in add or get
                }
            }).get();
        } catch (Exception e) {
        }
    }

    @Override
    public void publish(final String channel, final Object objectContent, final com.renratro.psscore.utils.Callback<PublishResult> callback) {
        // A fresh random UUID is the shared Id of all fragments, which is how the receiving
        // collector groups them.
        List<SplittedPubnubMessage> packedMessage = mPackager.pack(objectContent, UUID.randomUUID().toString());
        final int size = packedMessage.size();
        final AtomicInteger calledBackTimes = new AtomicInteger(0);
        final AtomicBoolean hasCalled = new AtomicBoolean(false);
        Iterator<SplittedPubnubMessage> it = packedMessage.iterator();
        while (it.hasNext()) {
            try {
                mPubnub.publish(channel, it.next().toJSONObject(), new Callback() {
                    public void successCallback(String channel, Object message) {
                        // Success is reported only when every fragment has been acknowledged: with
                        // 3 fragments, the callback fires on the third successful acknowledgement.
                        int c = calledBackTimes.incrementAndGet();
                        if (c == size) {
                            callback.run(new PublishResult());
                        }
                    }

                    public void errorCallback(String channel, PubnubError error) {
                        // hasCalled lets at most one error result reach the callback, even if
                        // several fragments fail.
                        if (hasCalled.compareAndSet(false, true)) {
                            callback.run(new PublishResult(true, error.toString()));
                        }
                    }
                });
            } catch (JSONException e) {
                // The first failure reports an error and the loop goes on; a failure after an
                // error has already been reported ends publishing of the remaining fragments.
                if (hasCalled.compareAndSet(false, true)) {
                    callback.run(new PublishResult(true, e.toString()));
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void unsubscribe(final String channel) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Uses the same lock as subscribe, so an unsubscribe and a subscribe for one
                // channel cannot interleave.
                synchronized (PubnubMessageBus.this) {
                    mPubnub.unsubscribe(channel);
                    // Once the list is gone, dispatch tasks that are already queued find null and
                    // drop their message.
                    channelCallbackCollectors.remove(channel);
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void connect() {
        // nothing to do here
    }

    @Override
    public String getClientId() {
        return this.mPubnub.getUUID();
    }

    @Override
    public void close() throws IOException {
        this.mPubnub.shutdown();
        for (a_2 action : mOnDisposeActions) {
            action.apply();
        }
        mCallbackCollectorExecutor.shutdown();
        mMessagExecutor.shutdown();
    }

    @Override
    public <T> CallbackCollector2<ChannelMessage<T>> subscribe(final String channel, final Class<T> messageType) throws Exception {
        // Holding the lock makes the isSubscribed check and the Pubnub subscribe one step, so two
        // callers cannot both subscribe the same channel.
        synchronized (this) {
            if (this.isSubscribed(channel) == false) {
                try {
                    this.subscribeToChannel(channel);
                } catch (PubnubException e) {
                    throw new Exception(e);
                }
            }

            final ChannelMessageCallbackCollector<T> collector = new ChannelMessageCallbackCollector<>(channel, messageType);

            // The add runs on the dispatch thread and is awaited; if the list is missing, the
            // collector is still returned but is never given messages.
            mCallbackCollectorExecutor.submit(new Runnable() {
                public void run() {
                    List<ChannelMessageCallbackCollector<?>> arrayList = channelCallbackCollectors.get(channel);
                    if (arrayList != null) {
                        arrayList.add(collector);
                    }
                }
            }).get();
            return collector;
        }
    }

    /**
     * One subscriber, bound to a channel and to the type its messages are converted to.
     */
    public class ChannelMessageCallbackCollector<T> extends CallbackCollector<ChannelMessage<T>> {
        private Class<?> mType;

        final Class<?> getMessageType() {
            return this.mType;
        }

        String mChannel;

        public ChannelMessageCallbackCollector(String channel, Class<T> c) {
            super();
            mChannel = channel;
            mType = c;
        }


        /**
         * Hands each message to the pool; the unchecked cast holds because dispatch built the
         * message with this collector's own type.
         */
        public void run(final ChannelMessage<?> message) {
            mMessagExecutor.execute(new Runnable() {
                public void run() {
                    ChannelMessage<T> channelMessage = (ChannelMessage<T>) message;
                    ChannelMessageCallbackCollector.super.run(channelMessage);
                }
            });
        }

        @Override
        public void clear() {
            try {
                mCallbackCollectorExecutor.submit(new Runnable() {
                    public void run() {
                        if (channelCallbackCollectors.containsKey(mChannel) == true) {
                            channelCallbackCollectors.get(mChannel).remove(ChannelMessageCallbackCollector.this);
                        }
                    }
                }).get();
            } catch (Exception e) {
            }
        }

    }


}
