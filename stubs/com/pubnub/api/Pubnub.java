// Stand-in for the pub/sub client (PubNub 3.x API): the served client (com.pubnub:pubnub 3.7.10) talks only to the PubNub network over HTTPS, which can't be had here, so this in-process broker replaces client and network: it hands each message published on a channel to every client subscribed to that channel with the same subscribe key.
package com.pubnub.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Pubnub
{
    /** The subscriptions of every client of this process, by subscribe key and channel. */
    private static final Map<String, List<Subscription>> subscriptions = new ConcurrentHashMap<String, List<Subscription>>();
    /** Deliveries run one after another, in the order they were published. */
    private static final ExecutorService delivery = Executors.newSingleThreadExecutor();

    private final String publishKey;
    private final String subscribeKey;
    private final String uuid = UUID.randomUUID().toString();
    private boolean resumeOnReconnect;

    private static final class Subscription
    {
        final Pubnub client;
        final Callback callback;

        Subscription(Pubnub client, Callback callback)
        {
            this.client = client;
            this.callback = callback;
        }
    }

    public Pubnub(String publishKey, String subscribeKey, String secretKey, String cipherKey, boolean sslOn)
    {
        this.publishKey = publishKey;
        this.subscribeKey = subscribeKey;
    }

    public void setResumeOnReconnect(boolean resumeOnReconnect)
    {
        this.resumeOnReconnect = resumeOnReconnect;
    }

    /** The subscriptions live in this process, so a new network keeps them; nothing to redo. */
    public void disconnectAndResubscribe()
    {
    }

    public String getUUID()
    {
        return uuid;
    }

    public void subscribe(String channel, Callback callback) throws PubnubException
    {
        if (subscribeKey == null)
        {
            throw new PubnubException("no subscribe key");
        }
        List<Subscription> list = subscriptions.get(key(subscribeKey, channel));
        if (list == null)
        {
            subscriptions.putIfAbsent(key(subscribeKey, channel), new CopyOnWriteArrayList<Subscription>());
            list = subscriptions.get(key(subscribeKey, channel));
        }
        list.add(new Subscription(this, callback));
    }

    public void unsubscribe(String channel)
    {
        List<Subscription> list = subscriptions.get(key(subscribeKey, channel));
        if (list != null)
        {
            removeOwn(list);
        }
    }

    /** Ends this client: its subscriptions on every channel. */
    public void shutdown()
    {
        for (List<Subscription> list : subscriptions.values())
        {
            removeOwn(list);
        }
    }

    private void removeOwn(List<Subscription> list)
    {
        for (Subscription subscription : list)
        {
            if (subscription.client == this)
            {
                list.remove(subscription);
            }
        }
    }

    /**
     * Hands the message to each subscriber of the channel, then answers the publisher as the
     * service does ([1, "Sent", timetoken]); a client without a publish key is refused.
     */
    public void publish(final String channel, final JSONObject message, final Callback callback)
    {
        delivery.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (publishKey == null)
                {
                    callback.errorCallback(channel, new PubnubError(112, "no publish key"));
                    return;
                }
                List<Subscription> list = subscriptions.get(key(subscribeKey, channel));
                if (list != null)
                {
                    for (Subscription subscription : list)
                    {
                        try
                        {
                            subscription.callback.successCallback(channel, new JSONObject(message.toString()));
                        }
                        catch (JSONException e)
                        {
                            subscription.callback.errorCallback(channel, new PubnubError(0, e.toString()));
                        }
                    }
                }
                callback.successCallback(channel, new JSONArray().put(1).put("Sent").put(String.valueOf(System.currentTimeMillis() * 10000)));
            }
        });
    }

    private static String key(String subscribeKey, String channel)
    {
        return subscribeKey + "/" + channel;
    }
}
