package com.renratro.android.common.ui.v1.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the spinner's arrow is left to its click (SpinnerClickListener).
 */
class UtcTimesToken implements View.OnTouchListener
{
    UtcTimesToken(SecurityQuestionActivity activity)
    {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        return false;
    }
}
