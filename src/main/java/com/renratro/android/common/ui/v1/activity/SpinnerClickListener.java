package com.renratro.android.common.ui.v1.activity;

import android.view.View;

/**
 * A click on the spinner's arrow opens the question list.
 */
class SpinnerClickListener implements View.OnClickListener
{
    private final SecurityQuestionActivity activity;

    SpinnerClickListener(SecurityQuestionActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.questionSpinner.performClick();
    }
}
