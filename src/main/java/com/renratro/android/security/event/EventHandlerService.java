package com.renratro.android.security.event;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.service.GlobalMessengerService;
import com.renratro.android.security.action.SecurityAction;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Service that processes and dispatches all queued events.
 */
public class EventHandlerService extends GlobalMessengerService
{
    private static final Logger logger = LoggerFactory.getLogger(EventHandlerService.class);

    /**
     * AsyncTask that pushes the scheduled security events.
     */
    private class PushEventsTask extends AsyncTask<Void, Void, List<QueuedEvent>>
    {
        private List<QueuedEvent> pendingEvents;
        private SecurityAction action;

        /**
         * The action is kept only when its name is "pushEvents"; otherwise it stays null.
         */
        public PushEventsTask(SecurityAction action)
        {
            // Filled by loadEvents and drained by processEvents.
            pendingEvents = new ArrayList<QueuedEvent>();
            // Parse the action to make sure we should be running.
            if (action != null && action.getAction().equals("pushEvents"))
                this.action = action;
        }

        /**
         * Walk over the scheduled event queue. For every event type determine if any other, identical events are
         * available. Combine all payload from identical events based into one queued event object and run with it.
         */
        private void loadEvents()
        {
            // Load all outstanding events.
            List<QueuedEvent> e = new ArrayList<QueuedEvent>();
            try
            {
                QueuedEvent polled;
                // The whole queue is drained first so grouping sees every event; poll returns null
                // once the queue is empty.
                while ((polled = getEventQueue().poll()) != null)
                    e.add(polled);
            } catch (IOException e1)
            {
                // Wrapped unchecked; inside doInBackground this ends the task.
                throw new RuntimeException(e1);
            }

            // Process.
            while (e.size() > 0)
            {
                // Groups by event type in order of first appearance, e.g. A1, B1, A2, C1, B2 gives
                // A (A1+A2), then B (B1+B2), then C. Payloads are merged into the first event of
                // each type.
                QueuedEvent event = e.remove(0);
                String eventType = event.getDispatcher().getEventType();

                // Combine all identical events into this one.
                List<QueuedEvent> rejects = new ArrayList<QueuedEvent>();
                while (e.size() > 0)
                {
                    QueuedEvent evt2 = e.remove(0);
                    if (evt2.getDispatcher().getEventType().equals(eventType))
                        event.addPayload(evt2.getPayload());
                    else
                        rejects.add(evt2);
                }

                pendingEvents.add(event);

                // Put all the rejects back on the queue.
                for (QueuedEvent r : rejects)
                    e.add(r);
            }
        }

        /**
         * Walk over all pending events, dispatching each one.
         * 
         * @param params Void
         * @return List<QueuedEvent> Returns a list of events that were unable to be processed.
         */
        protected List<QueuedEvent> processEvents(Void... params)
        {
            // List of events that should be retried.
            List<QueuedEvent> retry = new ArrayList<QueuedEvent>();

            // Load all outstanding events. This will write all identical events to a single QueuedEvent and store it in
            // pendingEvents.
            loadEvents();

            // Continue acting on the event stack until its empty.
            while (pendingEvents.size() > 0)
            {
                // Dispatch the event.
                QueuedEvent event = pendingEvents.remove(0);
                EventDispatcher dispatcher = event.getDispatcher();

                // Connectivity is checked again for each event, so if the network drops mid-loop,
                // the remaining events are retried without dispatching.
                NetworkUtil network = NetworkUtil.getNetworkConnectivity(getApplicationContext());
                if ((NetworkUtil.NOT_CONNECTED != network) && (NetworkUtil.AIRPLANE_MODE != network))
                {
                    try
                    {
                        dispatcher.dispatch(event, getAppKey(), getDeviceKey(), EventHandlerService.this);
                    } catch (Exception ex)
                    {
                        // Mark the event for retry. delegate the retry to the caller so it can figure out how to handle
                        // the queue as a whole.
                        logger.warn("Failed to process event. Marking for retry", ex);
                        // Any exception, unchecked ones included, sends the event to the retry
                        // list instead of ending the loop.
                        retry.add(event);
                    }
                } else
                    retry.add(event);
            }

            return retry;
        }

        /**
         * Marks each event in this list as having been processed.
         * 
         * @param results List<QueuedEvent>
         */
        protected void reportResults(List<QueuedEvent> results)
        {
            // Mark all the events in the list as being done.
            int pass = 0;
            int fail = 0;
            for (QueuedEvent event : results)
            {
                boolean result = false;
                try
                {
                    // onPostExecute runs on the main thread, so this queue call and any
                    // IOException it throws happen there.
                    result = getEventQueue().markProcessed(event, getApplicationContext());
                } catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
                if (result)
                    pass++;
                else
                    fail++;
            }
        }

        @Override
        protected List<QueuedEvent> doInBackground(Void... params)
        {
            // Runs on the AsyncTask background thread; the result is handed to onPostExecute.
            return processEvents(params);
        }

        @Override
        protected void onPostExecute(List<QueuedEvent> result)
        {
            reportResults(result);
        }
    }
    
    @Override
	protected void onHandleIntent(Intent arg) {
		try {
			if (arg != null && arg.getAction() != null) {
				// The extra is read before the action is matched; if it is absent, the value is
				// null and PushEventsTask then keeps no action.
				SecurityAction action = (SecurityAction)arg.getSerializableExtra("security.action.action_extra");
				// Action names are compared case-insensitively; both immediate and scheduled
				// events are dispatched within this call.
				if (arg.getAction().equalsIgnoreCase("new_immediate_event_action") || arg.getAction().equalsIgnoreCase("new_scheduled_event_action")) {
					processPendingEvents();
				} else if (arg.getAction().equalsIgnoreCase("push_scheduled_events_action")) {
					// Runs in an AsyncTask, so this call returns before the push finishes.
					new PushEventsTask(action).execute();
				}
			}
		} catch (Exception e) {
			// Every exception, including IOExceptions wrapped by the queue helpers, is logged and
			// swallowed here.
			logger.error("Error in EventHandlerService", e);
		}
	}

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    /**
     * Loops over all the pending events in the queue, trying to process them one by one. Events that fail are only
     * logged.
     */
    private void processPendingEvents()
    {
        // Ends only when poll returns null; a failing event does not stop the loop.
        while (true)
        {
            QueuedEvent event = null;
            try
            {
                event = getEventQueue().poll();
            } catch (IOException e1)
            {
                // A queue read failure ends the loop; onHandleIntent logs it.
                throw new RuntimeException(e1);
            }
            if (event == null)
                break;
            EventDispatcher dispatcher = event.getDispatcher();

            try
            {
                // Delegate to the dispatcher to handle the event.
                dispatcher.dispatch(event, getAppKey(), getDeviceKey(), this);
            } catch (Exception e)
            {
                // This method does not requeue the event; poll already took it off the queue.
                logger.debug("Marking event for retry", e);
            }
        }
    }

    private String getAppKey()
    {
        return AppCatalogPrefs.getInstance(getApplicationContext()).getApiKey();
    }

    private String getDeviceKey()
    {
        return AppSettings.getInstance(getApplicationContext()).getDeviceId();
    }

    /**
     * @return EventQueue
     */
    protected EventQueue getEventQueue()
    {
        try
        {
            // IOException is wrapped unchecked so callers need not declare it.
            return EventQueue.getInstance(this);
        } catch (IOException e1)
        {
            throw new RuntimeException(e1);
        }
    }

}
