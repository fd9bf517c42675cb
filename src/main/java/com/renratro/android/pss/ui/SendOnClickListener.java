package com.renratro.android.pss.ui;

import android.view.View;

/**
 * Send on the quick question: the question goes out.
 */
class SendOnClickListener implements View.OnClickListener
{
    private final QuickQuestionActivity activity;

    SendOnClickListener(QuickQuestionActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.onSend(view);
    }
}
