package com.renratro.android.common.listeners;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener that hands key presses and releases to two methods; by default the view handles
 * the key itself.
 */
public abstract class BaseKeyListener implements View.OnKeyListener
{
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            return handleKeyDown(v, keyCode, event);
        }
        return handleKeyUp(v, keyCode, event);
    }

    protected boolean handleKeyDown(View v, int keyCode, KeyEvent event)
    {
        return false;
    }

    protected boolean handleKeyUp(View v, int keyCode, KeyEvent event)
    {
        return false;
    }
}
