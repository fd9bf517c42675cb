package com.renratro.android.common.ui.v1.activity;

import android.os.Handler;
import android.os.Looper;

/**
 * The security question screen's handler of the registration task's messages; the task itself
 * ends the screen with its result, so the messages are not acted on.
 */
class LongListToken extends Handler
{
    LongListToken(SecurityQuestionActivity activity)
    {
        super(Looper.getMainLooper());
    }
}
