/*
 * Drains a persistent queue of server actions each time the service is started. Each head entry is
 * tracked, then offered to the subclass's handlers in list order until one accepts it, and then
 * removed whatever happened. Anything a handler throws queues a FAILED acknowledgement and
 * increments the failed-operation counter. After the loop it fires the process-messages trigger
 * and stops itself. It is a started service only, so binding returns null.
 */
package com.renratro.android.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.util.BluetoothDeviceStore;
import com.renratro.android.common.util.MessageHandler;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.util.exception.AckQueueException;
import com.renratro.android.util.userinfo.UserInfoStore;
import com.renratro.android.util.util.ActionTracker;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.ExceptionUtil;

import java.io.IOException;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * A base service to read action queue and find the proper message processor to handle action.
 */
public abstract class BaseMessageProcessorService extends Service {
	private static final Logger log = LoggerFactory.getLogger(BaseMessageProcessorService.class);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The Bluetooth store is initialized with the located user info store before any handler
		// runs.
		BluetoothDeviceStore.initialize(ServiceLocator.getInstance().get(UserInfoStore.class), this);
		
		com.gaborcselle.persistent.PersistentQueue<ServerAction> queue = null;
		try {
			// If the queue cannot be opened the error is logged and processing is skipped, but the
			// trigger and stopSelf below still run.
			queue = ServerActionUtil.getQueue(this);
		} catch (AckQueueException e) {
			log.error("Failed to retrieve sms queue", e);
		}
		
		if (null != queue) {
			while (!queue.isEmpty()) {
				// Peek leaves the entry at the head; the finally block is what removes it.
				ServerAction serverAction = queue.peek();
				final String queueId = serverAction.getQueueId();
				final String cmd = serverAction.getCommand();
				if (cmd != null) {
					ActionTracker t = ActionTracker.getInstance(getApplicationContext());
					// Retry entries are tracked separately from first attempts; entries without a
					// command are not tracked at all.
					if (serverAction.isRetry()) {
						t.trackRetry(getApplicationContext(), queueId, cmd);
					} else {
						t.track(getApplicationContext(), queueId, cmd);
					}
				}
				try {
					boolean foundHandler = false;
					// The first handler returning true wins, so the order of the list from
					// getMessageProcessors decides precedence.
					for (MessageHandler messageProcessor : getMessageProcessors()) {
						foundHandler = messageProcessor.handle(serverAction,
								getApplicationContext());
						if (foundHandler) {
							break;
						}
					}
					if (!foundHandler) {
						log.warn("No Message Processor found to handle the command or the command was invalid: [" + queueId + "]");
					}
				} catch (Throwable t) {
					// Catches Throwable, so errors as well as exceptions are acknowledged as
					// FAILED with the described cause.
					log.info("Failed operation", t);
					try {
						String errorMessage = "Failed to start operation: " + ExceptionUtil.describe(t);
						ServerActionUtil.queueAck(getApplicationContext(), queueId, "FAILED", errorMessage, "");
						
						ActionCounter.increment(getApplicationContext(), Actions.OPERATION_FAILED, 1);
					} catch (AckQueueException e) {
						log.error("Failed to queue ack", e);
					}
				} finally {
					try {
						// discard the current command whatever the outcome
						queue.remove();
					} catch (IOException e) {
						log.error("Failed to pop from sms queue", e);
					}
				}
			}
		}

		ActionCounter.trigger(Actions.PROCESS_MESSAGES);

		// Stops after a single pass over the queue.
		stopSelf();
	}

	/**
	 * Subclasses supply the handlers, which are consulted in list order for every action.
	 */
	protected abstract List<MessageHandler> getMessageProcessors();
}
