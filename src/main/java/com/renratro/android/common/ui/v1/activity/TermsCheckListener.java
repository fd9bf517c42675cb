/*
 * Keeps the terms buttons in step with the checkbox: on every click accept is enabled or disabled
 * to match the box, and decline is enabled again.
 */
package com.renratro.android.common.ui.v1.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * The terms checkbox: accept is enabled only while it is checked; decline stays enabled.
 */
class TermsCheckListener implements View.OnClickListener
{
    private final CheckBox checkBox;
    private final Button acceptButton;
    private final Button declineButton;

    /**
     * The activity argument is not stored; only the three views are used.
     */
    TermsCheckListener(TermsConditionsActivity activity, CheckBox checkBox, Button acceptButton, Button declineButton)
    {
        this.checkBox = checkBox;
        this.acceptButton = acceptButton;
        this.declineButton = declineButton;
    }

    @Override
    public void onClick(View view)
    {
        // The listener runs after the click has toggled the box, so checking it enables accept and
        // unchecking disables it.
        acceptButton.setEnabled(checkBox.isChecked());
        declineButton.setEnabled(true);
    }
}
