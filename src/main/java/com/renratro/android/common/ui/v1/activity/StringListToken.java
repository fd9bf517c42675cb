package com.renratro.android.common.ui.v1.activity;

import android.view.View;

/**
 * Back on the security question: the screen closes.
 */
class StringListToken implements View.OnClickListener
{
    private final SecurityQuestionActivity activity;

    StringListToken(SecurityQuestionActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.finish();
    }
}
