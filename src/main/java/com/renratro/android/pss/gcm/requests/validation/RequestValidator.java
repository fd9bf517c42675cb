package com.renratro.android.pss.gcm.requests.validation;

import android.content.Intent;
import android.text.TextUtils;

import com.renratro.android.pss.notification.InAppNotification;
import com.renratro.android.pss.sharedentities.AndroidRequestType;

/**
 * Checks that a push request carries what its type needs: an in-app notification its message id,
 * headline and message. Other types are not handled here.
 */
public class RequestValidator
{
    private final Intent intent;
    private final AndroidRequestType requestType;

    public RequestValidator(Intent intent, AndroidRequestType requestType)
    {
        this.intent = intent;
        this.requestType = requestType;
    }

    public boolean validate()
    {
        switch (requestType)
        {
            case InAppNotification:
                return !TextUtils.isEmpty(intent.getStringExtra(InAppNotification.INTENT_EXTRA_CHANNEL_MESSAGE_ID))
                        && !TextUtils.isEmpty(intent.getStringExtra(InAppNotification.INTENT_EXTRA_HEADLINE))
                        && !TextUtils.isEmpty(intent.getStringExtra(InAppNotification.INTENT_EXTRA_MESSAGE));
            default:
                return false;
        }
    }
}
