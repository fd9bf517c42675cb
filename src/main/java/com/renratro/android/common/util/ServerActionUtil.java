package com.renratro.android.common.util;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.service.ServerAction;
import com.renratro.android.common.service.SmsAckService;
import com.renratro.android.util.exception.AckQueueException;
import com.gaborcselle.persistent.PersistentQueue;

import java.io.IOException;
import java.io.Serializable;

public class ServerActionUtil {
    /**
     * The ack is queued first. If queueing throws, the counter is not incremented and
     * SmsAckService is not started.
     */
    public static void sendAck(Context context, String op, String status, String message, String errorCode) throws AckQueueException {
        AckDTO ack = new AckDTO(op, status, message, System.currentTimeMillis(), errorCode);
        queueAck(context, ack);
        ActionCounter.increment(context, Actions.SMS_ACK_COUNTER, 1);
        Intent i = new Intent(context, SmsAckService.class);
        i.setAction(Actions.ACTION_SEND_ACKS);
        context.startService(i);
    }

    public static void queueAck(Context context, String op, String status, String message, String errorCode) throws AckQueueException {
        queueAck(context, new AckDTO(op, status, message, System.currentTimeMillis(), errorCode));
    }

    public static PersistentQueue<ServerAction> getQueue(Context context) throws AckQueueException {
        return getActionQueue(context);
    }

    public static void queueAck(Context context, AckDTO ack) throws AckQueueException {
        PersistentQueue<AckDTO> ackQueue = getAckQueue(context);
        try {
            // A clone is queued rather than the caller's object. Later writes to the caller's
            // AckDTO fields don't change the queued copy.
            ackQueue.add((AckDTO) ack.clone());
        } catch (IOException e) {
            AckQueueException ipe = new AckQueueException("Failed to queue ack", e);
            throw ipe;
        } catch (CloneNotSupportedException cne) {
            AckQueueException ipe = new AckQueueException("Failed to queue ack", cne);
            throw ipe;
        }
    }

    /**
     * Same as queueActionWithFlag with persistent set to false.
     */
    public static void queueAction(Context context, String brief, String content, String unused, String errorCode, String macro) throws AckQueueException {
        queueActionWithFlag(context, brief, content, unused, errorCode, macro, false);
    }

    public static void queueActionWithFlag(Context context, String brief, String content, String unused, String errorCode, String macro, boolean persistent)
        throws AckQueueException
    {
        PersistentQueue<ServerAction> sendQ = getActionQueue(context);
        ServerAction action = new ServerAction(brief, content, unused, errorCode, macro);
        action.setPersistent(persistent);
        try {
            sendQ.add(action);
        } catch (IOException e) {
            AckQueueException ipe = new AckQueueException("Failed to queue action", e);
            throw ipe;
        }
    }

    /**
     * An IOException from a_2.a is rethrown as AckQueueException with the cause kept.
     */
    public static PersistentQueue<ServerAction> getActionQueue(Context context) throws AckQueueException {
        PersistentQueue<ServerAction> sendQ = null;
        try {
            sendQ = PersistentQueue.open(context, "SMSQUEUEV2");
        } catch (IOException ioe) {
            AckQueueException ipe = new AckQueueException("Failed to create action queue", ioe);
            throw ipe;
        }
        return sendQ;
    }

    public static PersistentQueue<AckDTO> getAckQueue(Context context) throws AckQueueException {
        PersistentQueue<AckDTO> ackQ = null;
        try {
            ackQ = PersistentQueue.open(context, "ACKQUEUE");
        }
        catch (IOException ioe) {
            AckQueueException ipe = new AckQueueException("Failed to create ack queue", ioe);
            throw ipe;
        }
        return ackQ;
    }

    /**
     * 3 maps to COMPLETE, and 1 or 2 map to INPROGRESS. Every other value, including 0 and
     * negatives, maps to FAILED.
     */
    public static String getStatusName(int status) {
        switch (status) {
            case 3:
                return "COMPLETE";
            case 1:
            case 2:
                return "INPROGRESS";
            default:
                return "FAILED";
        }
    }

    public static class AckDTO implements Serializable, Cloneable {
    	public String operation;
        public String status;
        public String content;
        public long timestamp;
        public String errorCode;
        
        public AckDTO(String operation, String status, String message, long timestamp, String errorCode) {
            this.operation = operation;
            this.status = status;
            this.content = message;
            this.timestamp = timestamp;
            this.errorCode = errorCode;
        }

        /**
         * A shallow copy is enough because the fields are Strings and a long, so the copy shares
         * no mutable state.
         */
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public String toString() {
            StringBuilder sb = new StringBuilder(0);
            sb.append("{[Operation: ").append(operation).append("]");

            sb.append("[Status: ").append(status).append("]");
            sb.append("[Content: ").append(content).append("]");
            sb.append("[Timestamp: ").append(timestamp).append("]}");
            return sb.toString();
        }
    }
}
