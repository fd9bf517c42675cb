/*
 * Drains a persistent queue of pending acks on a worker thread and sends each ack to the server.
 * Each entry is read with peek and removed only after its send returns, so a failed entry stays at
 * the head of the queue. The channel is chosen per entry from AppSettings. When SMS ack is on and
 * data ack is off, the ack goes directly through AckSender. Otherwise it goes over REST when
 * ActionTracker reports REST support for that operation, falling back to AckSender.sendAck. Any
 * throwable stops the drain and arms an alarm that broadcasts SMS_ACK_RETRY two minutes later.
 */
package com.renratro.android.common.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.receiver.BaseAlarmReceiver;
import com.renratro.android.util.rest.RestClient;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.servicecommon.ack.AckSender;
import com.renratro.android.servicecommon.exception.OperationException;
import com.renratro.android.util.exception.AckQueueException;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.ActionTracker;
import com.renratro.android.util.locator.ServiceLocator;
import com.gaborcselle.persistent.PersistentQueue;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public final class SmsAckService extends IntentService {
	private static final Logger logger = LoggerFactory.getLogger(SmsAckService.class);
	
	public SmsAckService() {
		super("SmsAckServiceWorkerThread");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		try {
			// Stays null when the queue can't be loaded, which skips sending and only logs a
			// warning.
			PersistentQueue<ServerActionUtil.AckDTO> ackQueue = null;

			try {
				ackQueue = ServerActionUtil.getAckQueue(getApplicationContext());				
			} catch (AckQueueException qex)	{
				logger.error("Failed to retrieve ack queue", qex);
			}

			if (null != ackQueue) {
				boolean shouldRetry = false;
				
				try {
					while (!ackQueue.isEmpty()) {						
						// Peek, not poll: if sending throws, the entry is still queued for the
						// retry alarm.
						ServerActionUtil.AckDTO ackDTO = ackQueue.peek();						
						AckSender ackSender = (AckSender) ServiceLocator.getInstance().getService(AckSender.class);
						AppSettings settings = AppSettings.getInstance(getApplicationContext());
                        // Direct SMS sending is used only for this exact combination. Data ack on,
                        // or both flags off, takes the REST path.
                        if (settings.isSmsAckEnabled() && !settings.isDataAckEnabled()) {
	                        String statusText = toStatusText(ackDTO.status);
	                        
	                        ackSender.sendAckDirectly(
								getApplicationContext(),
	                        	ackDTO.operation, 
	                        	statusText, 
	                        	ackDTO.content, 
	                        	ackDTO.timestamp, 
	                        	true,
	                        	ackDTO.errorCode);
						} else {
                            // ack over REST where supported, falling back to the ack sender
                            boolean sendSmsAck = !ActionTracker.getInstance(getApplicationContext()).isRestAckSupported(ackDTO.operation);
                            // An ApiException from REST turns this into an SMS fallback. Any other
                            // exception escapes to the outer catch and triggers a retry.
                            if (!sendSmsAck) {
                                try {
                                    RestClient.getInstance(getApplicationContext()).sendAck(
                                            ackDTO.operation, ackDTO.status, ackDTO.content, ackDTO.timestamp);
                                } catch (ApiException apiException) {
                                    sendSmsAck = true;
                                }
                            }

                            if (sendSmsAck) {
                                sendAck(ackDTO, ackSender);
							}
						}
						
						try {
							ackQueue.remove();
						} catch (IOException ioe) {
							logger.error("Failed to remove message from queue", ioe);
						}							
						
					}
				} catch (Throwable t) {
					logger.error("Failed to send ack to server", t);
					// The loop has already stopped at this point, so entries behind the failed one
					// wait for the retry too.
					shouldRetry = true;
				}		
				
				if (shouldRetry) {					
					// The alarm targets whatever receiver class the ServiceLocator binds to
					// BaseAlarmReceiver.
					Class alarmReceiver = ServiceLocator.getInstance().getImplementation(BaseAlarmReceiver.class);
					Intent alarmIntent = new Intent(Actions.SMS_ACK_RETRY, null, getApplicationContext(), alarmReceiver);
					// FLAG_CANCEL_CURRENT replaces any retry intent still pending, so repeated
					// failures leave one pending broadcast rather than several.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
					// RTC_WAKEUP fires at the wall-clock time two minutes from now and wakes the
					// device if it is asleep.
					alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2), pendingIntent);
				}
				
			} else {
				logger.warn("AckQueue is null");
			}
			// Reached after a scheduled retry or a missing queue as well. Only an exception thrown
			// outside the inner catch skips it.
			ActionCounter.actionCompleted(Actions.SMS_ACK);
		} catch (Throwable t) {
			logger.error("OnHandleIntent failed", t);
		}
	}


	/**
	 * The SMS fallback for the REST path. It differs from the direct branch only in calling
	 * sendAck instead of sendAckDirectly.
	 */
	private void sendAck(ServerActionUtil.AckDTO ackDTO, AckSender ackSender) throws OperationException {
        String status = toStatusText(ackDTO.status);

        ackSender.sendAck(
            getApplicationContext(),
            ackDTO.operation, 
            status, 
            ackDTO.content, 
            ackDTO.timestamp, 
            true,
            ackDTO.errorCode);
    }


	/**
	 * Maps only the exact string FAILED to failure. Any other status, null included, becomes
	 * success, because equals is called on the literal.
	 */
	private String toStatusText(String status) {
		return "FAILED".equals(status) ? "failure" : "success";
	}
}
