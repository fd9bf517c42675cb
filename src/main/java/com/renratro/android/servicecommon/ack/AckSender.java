/*
 * Builds the acknowledgement text from the keyword and short code kept in AppSettings and sends it
 * by SMS; sendAck only delegates to sendAckDirectly. A missing short code or an SMS failure
 * surfaces as OperationException.
 */
package com.renratro.android.servicecommon.ack;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.servicecommon.exception.OperationException;

import java.util.Collections;
import java.util.List;

/**
 * Acknowledges a server action by text message to the service's short code:
 * "keyword:ACK:operation:status:timestamp[:errorCode][:content]".
 */
public class AckSender
{
    /** Sends the acknowledgement (the fallback when it cannot go over the data channel). */
    public void sendAck(Context context, String operation, String status, String content, long timestamp, boolean withContent,
            String errorCode) throws OperationException
    {
        sendAckDirectly(context, operation, status, content, timestamp, withContent, errorCode);
    }

    /** Sends the acknowledgement as a text message; the content goes along only when asked for. */
    public void sendAckDirectly(Context context, String operation, String status, String content, long timestamp, boolean withContent,
            String errorCode) throws OperationException
    {
        AppSettings settings = AppSettings.getInstance(context);
        String shortCode = settings.getSmsShortCode();
        // A null or empty short code leaves nowhere to send, so this fails before any text is
        // built.
        if (shortCode == null || shortCode.length() == 0)
        {
            throw new OperationException("No short code to acknowledge " + operation + " to", null);
        }
        StringBuilder text = new StringBuilder();
        text.append(settings.getSmsKeyword()).append(":ACK:").append(operation).append(':').append(status).append(':').append(timestamp);
        // Optional fields are appended only when non-empty. For example, keyword "K", operation
        // "lock", status "OK", timestamp 5 and no error or content give "K:ACK:lock:OK:5".
        if (errorCode != null && errorCode.length() > 0)
        {
            text.append(':').append(errorCode);
        }
        if (withContent && content != null && content.length() > 0)
        {
            text.append(':').append(content);
        }
        try
        {
            SmsManager sms = SmsManager.getDefault();
            // The first element from calculateLength is the number of SMS parts the text needs.
            // When it is more than one, divideMessage splits the text, and each part goes out as a
            // separate message.
            List<String> parts = SmsMessage.calculateLength(text, false)[0] > 1
                    ? sms.divideMessage(text.toString()) : Collections.singletonList(text.toString());
            for (String part : parts)
            {
                sms.sendTextMessage(shortCode, null, part, null, null);
            }
        }
        catch (RuntimeException e)
        {
            // Runtime errors from the telephony calls are wrapped, so callers see only
            // OperationException.
            throw new OperationException("Failed to send the acknowledgement of " + operation, e);
        }
    }
}
