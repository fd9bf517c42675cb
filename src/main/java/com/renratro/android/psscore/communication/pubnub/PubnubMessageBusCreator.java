/*
 * Builds a PubnubMessageBus from a publish key and a subscribe key. The keys are read from the
 * private preferences file "PUBNUB", or, if either key is missing, fetched as JSON from the
 * website's configuration endpoint and saved for later runs. create also registers a connectivity
 * receiver that makes the client disconnect and resubscribe on network changes. It attaches a
 * dispose action to the bus that unregisters that receiver when the bus is closed. create sets
 * mSettings, which loadConfiguration and saveConfiguration rely on.
 */
package com.renratro.android.psscore.communication.pubnub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.pubnub.api.Pubnub;
import com.renratro.android.util.http.HttpHelper;
import com.renratro.android.util.json.JsonUtil;
import com.renratro.psscore.communication.MessageBus;

import org.a.a.a.a.g;

public class PubnubMessageBusCreator implements IMessageBusCreator {
    Context mContext;

    private static final String PREF_PUBNUB_SUBSCRIBE_KEY = "PubnubSubscribeKey";
    private static final String PREF_PUBNUB_PUBLISH_KEY = "PubnubPublishKey";
    private SharedPreferences mSettings;
    /**
     * Set by the background fetch and read after it finishes, so an exception thrown on the task's
     * thread can be rethrown to the caller.
     */
    Exception mLastError;

    /**
     * Joined to mWebsiteUrl with a slash: a site URL "site" gives
     * "site/internal/pubnubconfiguration".
     */
    static String mPubnubConfigurationEndpoint = "internal/pubnubconfiguration";
    String mWebsiteUrl;

    public PubnubMessageBusCreator(Context context, String websiteUrl) {
        this.mContext = context;
        this.mWebsiteUrl = websiteUrl;
    }

    @Override
    public MessageBus create() throws Exception {

        mSettings = this.mContext.getSharedPreferences("PUBNUB", Context.MODE_PRIVATE);

        PubnubConfiguration config = loadConfiguration();
        final Pubnub pubnub = new Pubnub(config.PublishKey, config.SubscribeKey, "", "", true);
        pubnub.setResumeOnReconnect(true);


        // Every connectivity broadcast triggers pubnub.disconnectAndResubscribe() on a new thread,
        // keeping that work off the receiver's callback thread.
        final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Runnable reconnect = new Runnable() {
                    @Override
                    public void run() {
                        pubnub.disconnectAndResubscribe();
                    }
                };
                new Thread(reconnect).start();
            }
        };
        // Registered on the creator's context; the dispose action below unregisters it from that
        // same context.
        mContext.registerReceiver(reconnectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        PubnubMessageBus bus = new PubnubMessageBus(pubnub);

        // bus.close calls apply, so closing the bus also stops the reconnect broadcasts.
        bus.setOnDispose(new g.a_2() {
            @Override
            public void apply() {
                mContext.unregisterReceiver(reconnectReceiver);
            }
        });
        return bus;
    }

    /**
     * Gson fills these fields by name from the response, so they must match the JSON keys exactly.
     */
    static class PubnubConfiguration {
        public String PublishKey;
        public String SubscribeKey;

        private PubnubConfiguration() {}
    }

    private PubnubConfiguration loadConfiguration() throws Exception {
        PubnubConfiguration config = new PubnubConfiguration();
        config.PublishKey = mSettings.getString(PREF_PUBNUB_PUBLISH_KEY, null);
        config.SubscribeKey = mSettings.getString(PREF_PUBNUB_SUBSCRIBE_KEY, null);
        // Both keys must be saved; if either is missing, both are fetched again and overwrite what
        // was stored.
        if ((config.PublishKey == null) || (config.SubscribeKey == null)) {
            config = retrieveConfiguration();
            saveConfiguration(config);
        }
        return config;
    }

    private void saveConfiguration(PubnubConfiguration config) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(PREF_PUBNUB_PUBLISH_KEY, config.PublishKey);
        editor.putString(PREF_PUBNUB_SUBSCRIBE_KEY, config.SubscribeKey);
        // commit writes synchronously, so the keys are stored before create goes on.
        editor.commit();
    }


    private PubnubConfiguration retrieveConfiguration() throws Exception {

        mLastError = null;

        // execute().get() blocks the caller until the background fetch returns; an exception from
        // get itself propagates out of this method.
        PubnubConfiguration config = new AsyncTask<Void, Void, PubnubConfiguration>() {

            @Override
            protected PubnubConfiguration doInBackground(Void... voids) {
                PubnubConfiguration config = null;
                try {
                    String url = String.format("%s/%s",mWebsiteUrl,mPubnubConfigurationEndpoint);
                    String resp = HttpHelper.getInstance().get(url);
                    // Gson returns null for an empty body, which leads to the "Empty configuration
                    // response" exception below.
                    config = (PubnubConfiguration) JsonUtil.GSON.fromJson(resp, PubnubConfiguration.class);
                } catch (Exception ex) {
                    config = null;
                    mLastError = ex;
                }
                return config;
            }
        }.execute().get();

        // An exception from the fetch is rethrown; a null result without one is reported as an
        // error too.
        if(config == null && mLastError != null)
            throw mLastError;
        if(config == null)
            throw new Exception("Empty configuration response");

        return config;
    }

}
