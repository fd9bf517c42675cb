package com.renratro.android.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.util.exception.AckQueueException;

import java.util.Arrays;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Picks the service's command messages out of the incoming text messages:
 * "keyword:queueId:command[:parameters...]". A command is queued for the server action service
 * and kept from the other receivers.
 */
public class MessageFilter
{
    private static final Logger log = LoggerFactory.getLogger(MessageFilter.class);

    /** Commands are looked for once the service's keyword is known. */
    public boolean isEnabled(AppSettings settings)
    {
        return !TextUtils.isEmpty(settings.getSmsKeyword());
    }

    /**
     * Whether the message (its body split on ':') is a command; when the filter is active, the
     * command is queued and the server action service started.
     */
    public boolean shouldBlock(Context context, AppSettings settings, String[] tokens, boolean active)
    {
        if (!active || tokens.length < 3 || !tokens[0].trim().equalsIgnoreCase(settings.getSmsKeyword()))
        {
            return false;
        }
        String parameters = tokens.length > 3 ? TextUtils.join(":", Arrays.copyOfRange(tokens, 3, tokens.length)) : null;
        try
        {
            ServerActionUtil.queueAction(context, tokens[1].trim(), tokens[2].trim(), null, null, parameters);
        }
        catch (AckQueueException e)
        {
            log.error("Failed to queue the command " + tokens[2], e);
            return false;
        }
        ActionCounter.pollActionQueue(context);
        return true;
    }
}
