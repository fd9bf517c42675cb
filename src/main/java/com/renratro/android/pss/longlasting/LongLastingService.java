/*
 * Keeps a message bus subscription open for this device's anonymous id. Each start command
 * resolves the id from the intent extra or from AppSettings, then posts a ConnectTask to a
 * single-thread executor, so those tasks run one at a time in posting order. checkHealth creates
 * and subscribes a bus when none exists. Otherwise it checks the channel and replaces the bus when
 * the check fails or times out. Lifecycle callbacks and failures are reported through the
 * analytics dispatcher.
 */
package com.renratro.android.pss.longlasting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.psscore.communication.MessageBusHealthChecker;
import com.renratro.android.psscore.communication.pubnub.PubnubMessageBusCreator;
import com.renratro.android.servicecommon.ama.service.AmaFlowService;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.renratro.psscore.communication.MessageBus;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class LongLastingService extends Service {
    private final static Logger logger = LoggerFactory.getLogger(LongLastingService.class);

    MessageBus messageBus;

    /**
     * Because this executor has a single thread, ConnectTasks never overlap. onDestroy casts it
     * back to ExecutorService to shut it down.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    Context context;
    private String anonymousId;

    /**
     * getClass gives the runtime class, so a subclass reports under its own name.
     */
    private AnalyticsDispatcher analytics = Analytics.Instance.createDispatcher(this.getClass().getName());

    private boolean hasMessageBus() {
        return messageBus != null;
    }

    private void closeMessageBus() {
        // Errors while closing are ignored. The field is cleared anyway, so hasMessageBus reports
        // false and the next check connects afresh.
        try {
            messageBus.close();
        } catch (Exception ex) {
        }
        messageBus = null;
    }

    @Override
    public void onDestroy() {
        analytics.dispatch("onDestroy");
        try {
            if (messageBus != null) {
                messageBus.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ((ExecutorService) executor).shutdown();
        super.onDestroy();
    }

    protected void connect() {
        executor.execute(new ConnectTask(this));
    }

    private String getConnectionMode() {
        // WiFi is checked first, so a device with both WiFi and mobile connected reports WiFi. The
        // mode is used only in error analytics.
        if (isNetworkTypeConnected(ConnectivityManager.TYPE_WIFI)) {
            return "WiFi";
        } else if (isNetworkTypeConnected(ConnectivityManager.TYPE_MOBILE)) {
            return "Mobile";
        } else {
            return "Unidentified";
        }
    }

    private boolean isNetworkTypeConnected(int type) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(type);
        // A null NetworkInfo, returned when the device has no network of that type, counts as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    // Connects if needed, otherwise verifies the channel and reconnects when the check fails
    final void checkHealth() {
        if (!hasMessageBus()) {
            analytics.dispatch("StartNotconnected");
            connectMessageBus();
        } else {
            analytics.dispatch("StartConnected");
            MessageBusHealthChecker healthChecker = new MessageBusHealthChecker(messageBus);
            try {
                // get blocks the calling thread for up to 5 seconds. A timeout, an interruption or
                // a failed check all land in the catch and trigger a reconnect.
                healthChecker.checkChannelHealth(anonymousId).get(5, TimeUnit.SECONDS);

            } catch (Exception ex) {
                analytics.dispatch("ErrorInHealthCheck", new AnalyticsParam("Ex", ex != null ? ex.getMessage() : null));

                closeMessageBus();
                connectMessageBus();

            } finally {
                // The checker is closed on both paths, after any reconnect has finished.
                healthChecker.close();
            }
        }
    }

    private void connectMessageBus() {
        context = this;
        AmaFlowService amaFlowService = (AmaFlowService) ServiceLocator.getInstance().getService(AmaFlowService.class);
        String clientName = amaFlowService.getClientName();
        try {
            PubnubMessageBusCreator creator = new PubnubMessageBusCreator(this, clientName);
            messageBus = creator.create();
            messageBus.connect();
            SubscriptionCallback subscriptionCallback = new SubscriptionCallback(this);
            // Subscribes using anonymousId, which onStartCommand sets before connect is posted;
            // incoming DialogRequestMessage payloads go to SubscriptionCallback.
            messageBus.subscribe(anonymousId, DialogRequestMessage.class)
                    .addCallback(subscriptionCallback);

        } catch (Exception ex) {
            // Failures are reported with the current connection mode and logged, not rethrown, so
            // the service keeps running.
            analytics.dispatch("ErrorStartingMessageBus", new AnalyticsParam("Ex", ex != null ? ex.getMessage() : null),
                    new AnalyticsParam("ConnectionMode", getConnectionMode()));
            logger.error("error starting message bus", ex);
        }
    }

    //<editor-fold desc="service lifecycle">
    @Override
    public IBinder onBind(Intent intent) {
        analytics.dispatch("onBind");
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        analytics.dispatch("onStartCommand");

        try {
            // get anon ID
            anonymousId = intent != null ? intent.getStringExtra("anonymousId") : null;
            if (TextUtils.isEmpty(anonymousId)) {
                anonymousId = AppSettings.getInstance(this).getAnonymousId();
            }
            analytics.putExtraField("ServiceAnonymousId", anonymousId);
            analytics.putExtraField("Class", this.getClass().getName());

            analytics.dispatch("onStartCommandWithAnonymousId");

            if (TextUtils.isEmpty(anonymousId)) {
                analytics.dispatch("StartCommandNoId");

                // Thrown only to reach the shared catch, which reports and logs it and skips
                // connect.
                throw new Exception("Anonymous id is missing");
            }

            connect();

        } catch (Exception ex) {
            analytics.dispatch("StartCommandError");

            logger.error("Error starting long lasting service", ex);
        }

        // START_STICKY is returned even after an error, so the system may recreate the service and
        // call this method again with a null intent.
        return START_STICKY;
    }

    public void onCreate() {
        analytics.dispatch("onCreate");

        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        analytics.dispatch("onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        analytics.dispatch("onLowMemory");

        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        analytics.dispatch("onUnbind");

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        analytics.dispatch("onRebind");
        super.onRebind(intent);
    }
    //</editor-fold>
}
