package com.renratro.android.common.ui.v1.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Message 1000 (the PIN or its confirmation was refused): the PIN fields are cleared for a new try.
 */
class ChoosePinHandler extends Handler
{
    private final WeakReference<ChoosePinActivity> activity;

    ChoosePinHandler(ChoosePinActivity activity)
    {
        super(Looper.getMainLooper());
        this.activity = new WeakReference<ChoosePinActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
        ChoosePinActivity screen = activity.get();
        if (msg.what == 1000 && screen != null && screen.pinField != null)
        {
            screen.pinField.setText("");
            if (screen.confirmField != null)
            {
                screen.confirmField.setText("");
            }
        }
    }
}
