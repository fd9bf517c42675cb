/*
 * Handles OK on the security question. When the activity accepts the answer, it opens the terms
 * screen for a result and passes the selected question and the typed answer as extras.
 */
package com.renratro.android.common.ui.v1.activity;

import android.content.Intent;
import android.view.View;

import com.renratro.android.util.locator.ServiceLocator;

/**
 * OK on the security question: a valid answer goes on to the terms, with the question and answer.
 */
class DiscoveryStore implements View.OnClickListener
{
    private final SecurityQuestionActivity activity;

    DiscoveryStore(SecurityQuestionActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if (activity.validateAnswer())
        {
            Class<?> terms = ServiceLocator.getInstance().resolve(TermsConditionsActivity.class, TermsConditionsActivity.class);
            // Request code 1000 marks this launch when its result comes back. If no question is
            // selected, String.valueOf turns the null item into the text "null".
            activity.startActivityForResult(new Intent(activity, terms)
                    .putExtra("security-question", String.valueOf(activity.questionSpinner.getSelectedItem()))
                    .putExtra("security-answer", activity.answerEditText.getText().toString()), 1000);
        }
    }
}
