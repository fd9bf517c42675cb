package com.renratro.android.common.ui.v1.activity;

import android.view.View;

/**
 * The back text on the terms: the screen closes.
 */
class BackClickListener implements View.OnClickListener
{
    private final TermsConditionsActivity activity;

    BackClickListener(TermsConditionsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.finish();
    }
}
