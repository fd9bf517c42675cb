package com.zenrivio.framework;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.debug.Tracer;

/**
 * Holds broadcasts until the Framework is initialized, then sends them again.
 */
public final class EventPostponer extends IntentService {
    public EventPostponer() {
        super("EventPostponer");
        // Redelivery hands a postponed intent over again if the process dies before it is
        // dispatched.
        setIntentRedelivery(true);
    }

    static final void startPostponer(Context context) {
        context.startService(new Intent(context, EventPostponer.class));
    }

    /**
     * Returns true only if the framework is not yet initialized and the service started. On false
     * the caller handles the broadcast itself.
     */
    static final boolean postponeBroadcast(Context context,
            BroadcastReceiver receiver, Intent intent) {
        final Framework framework = Framework.getInstance(context);
        if (framework.isInitialized()) return false;
        try {
            // Stores the receiver's component so the later broadcast goes only to that receiver.
            final Intent postponerIntent = new Intent(context, EventPostponer.class)
                .putExtra("mfe.postpone.comp",
                        new ComponentName(context, receiver.getClass()))
                .putExtra("mfe.postpone.intent", intent);
            context.startService(postponerIntent);
            return true;
        } catch (Exception e) {
            if (Tracer.isLoggable("EventPostponer", Log.WARN)) Tracer.w("EventPostponer",
                    "postponeBroadcast(" + receiver + ", " + intent + ")", e);
        }
        return false;
    }

    static final boolean hasPostponedIntent(Intent intent) {
        return intent.hasExtra("mfe.postpone.intent");
    }

    static final Intent getPostponedIntent(Intent intent) {
        return (Intent) intent.getParcelableExtra("mfe.postpone.intent");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Framework framework = Framework.getInstance(this);

        // Blocks the single worker thread, so later postponed intents queue behind this one.
        framework.waitUntilInitialized();

        if (Tracer.isLoggable("EventPostponer", Log.DEBUG)) Tracer.d("EventPostponer", "Dispatching " + intent);

        try {
            // The postponer intent itself is sent with its extras. Receivers unwrap the original
            // through getPostponedIntent.
            if (intent.hasExtra("mfe.postpone.comp")) {
                intent.setComponent((ComponentName) intent
                        .getParcelableExtra("mfe.postpone.comp"));
                sendBroadcast(intent);
            } else {
                sendBroadcast(intent);
            }
        } catch (final Exception e) {
            Tracer.w("EventPostponer", "onHandleIntent()", e);
        }
    }
}
