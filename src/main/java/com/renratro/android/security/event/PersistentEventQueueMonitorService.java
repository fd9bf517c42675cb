package com.renratro.android.security.event;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.common.receiver.NetworkAvailableReceiver;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.gaborcselle.persistent.PersistentQueue;

import java.io.IOException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Moves the events stored on the retry events queue back to the event queue when the network is available.
 */
public class PersistentEventQueueMonitorService extends IntentService
{

    private static final Logger logger = LoggerFactory.getLogger(PersistentEventQueueMonitorService.class);

    public PersistentEventQueueMonitorService()
    {
        // The class name is passed to IntentService as the worker thread name.
        super(PersistentEventQueueMonitorService.class.getName());

    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            processRetryQueue();
        } catch (IOException e)
        {
            // An IOException ends this pass and is only logged; it is not rethrown.
            logger.warn(e);
        }
    }

    /**
     * Takes every event from the retry events queue and enqueues it on the regular event queue, then flags the
     * pending event. Does nothing while the device has no network connectivity.
     */
    protected void processRetryQueue() throws IOException
    {
        // Check network state.
        NetworkUtil network = NetworkUtil.getNetworkConnectivity(getApplicationContext());
        // Returns before opening the retry queue, so retry events stay there until an intent
        // arrives while the device is connected.
        if ((NetworkUtil.NOT_CONNECTED == network) || (NetworkUtil.AIRPLANE_MODE == network))
            return;

        // If the network is alive, copy out the stale events and bring them back to life!
        PersistentQueue retryQueue =
                PersistentQueue.open(getApplicationContext(), "retry_events");
        // Each retry entry is re-enqueued as a new event built from its type, dispatcher and
        // payload. The pending flag below is raised even when nothing was moved.
        while (!retryQueue.isEmpty())
        {
            // Entries on the retry queue are expected to be QueuedEvent objects; anything else
            // fails this cast.
            QueuedEvent evt = ((QueuedEvent)retryQueue.dequeue());
            getEventQueue().enqueue(evt.getEventType(), evt.getDispatcher(), evt.getPayload());
        }
        
        // We need to inform the app there is a pending event.
        NetworkAvailableReceiver.handlePendingFlag(getApplicationContext(), 16777216);
    }

    /**
     * @return EventQueue
     */
    protected EventQueue getEventQueue()
    {
        try
        {
            return EventQueue.getInstance(this);
        } catch (IOException e1)
        {
            throw new RuntimeException(e1);
        }
    }
}
