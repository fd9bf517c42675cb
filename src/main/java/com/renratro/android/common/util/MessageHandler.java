package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.common.service.ServerAction;

/**
 * Runs the server actions of its kind; says whether it took the action.
 */
public interface MessageHandler
{
    boolean handle(ServerAction action, Context context);
}
