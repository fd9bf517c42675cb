/*
 * Puts the inherited retry-based registration behind one availability check. The API level must be
 * above 8, the C2DM_ENABLED config must be on, and the device must not be C2DM-blacklisted. When
 * the check fails, each of the three overrides reports it in its own way.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrivio.messaging.DefaultRetryPolicy;
import com.zenrivio.messaging.Message2;
import com.zenrivio.messaging.MessageResult;
import com.zenrivio.messaging.RetryRegistrationStrategy;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Collection;

public class CommandMessageingStrategy extends RetryRegistrationStrategy
{

    public CommandMessageingStrategy(Context context, AttributeSet attributes)
    {
        super(context, new DefaultRetryPolicy());
    }

    @Override
    public boolean canRegister(Collection<Message2> messages)
    {
        // The availability check runs first, so the inherited check is skipped whenever messaging
        // is unavailable.
        return isCloudMessagingAvailable() && super.canRegister(messages);
    }

    @Override
    public MessageResult.Outcome getRegistration(Collection<Message2> messages)
    {
        // Returns null instead of an outcome when messaging is unavailable, so callers must handle
        // a null result.
        return isCloudMessagingAvailable() ? super.getRegistration(messages) : null;
    }

    @Override
    public MessageResult.Outcome register(Collection<Message2> messages) throws Exception
    {
        if(isCloudMessagingAvailable()){
            return super.register(messages);
        }
        // When messaging is unavailable, register fails with this message instead of returning an
        // outcome.
        throw new Exception("SERVICE_NOT_AVAILABLE");
    }

    private boolean isCloudMessagingAvailable(){
         // The three conditions short-circuit left to right, so ConfigManager is not consulted on
         // API levels of 8 and below.
         return (Build.VERSION.SDK_INT > 8) &&
                 ConfigManager.getInstance(context).getBoolConfig(ConfigManager.Configuration.C2DM_ENABLED) &&
                 !ConfigManager.getInstance(context).isC2dmBlacklisted();
    }
}
